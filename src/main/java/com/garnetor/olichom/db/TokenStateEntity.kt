package com.garnetor.olichom.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Token balance, stored as a single row (id = 1). */
@Entity(tableName = "tokens")
data class TokenStateEntity(
    @PrimaryKey val id: Int = 1,
    val balance: Int,
    val updatedAt: Long
)
