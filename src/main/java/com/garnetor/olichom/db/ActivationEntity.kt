package com.garnetor.olichom.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A bundle activation for a paying customer. */
@Entity(tableName = "activations")
data class ActivationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val smsHash: String,
    val txCode: String,
    val phone: String,
    val dealName: String,
    val amount: Int,
    val originalUssd: String,
    val processedUssd: String,
    val senderName: String,
    val status: String, // PENDING, SUCCESS, FAILED
    val ussdDialed: String = "",
    val createdAt: Long
)
