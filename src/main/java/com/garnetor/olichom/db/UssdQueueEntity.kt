package com.garnetor.olichom.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Queued USSD request for an activation, processed once it is due.
 */
@Entity(tableName = "ussd_queue")
data class UssdQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val activationId: Long,
    val ussdPaths: String,
    val ussdSubId: Int,
    val attempts: Int = 0,
    val maxAttempts: Int = 3,
    val createdAt: Long,
    val scheduledAt: Long, // earliest time the entry may be picked up
    val status: String // PENDING, PROCESSING, COMPLETED, FAILED
)
