package com.garnetor.olichom.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached aggregate stats, stored as a single row (id = 1). */
@Entity(tableName = "stats")
data class StatsEntity(
    @PrimaryKey val id: Int = 1,
    val airtimeBalance: String,
    val totalMoneyReceived: Int,
    val successfulActivations: Int,
    val failedActivations: Int,
    val pendingActivations: Int,
    val weeklyCommissionTotal: Double,
    val updatedAt: Long
)
