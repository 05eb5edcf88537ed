package com.garnetor.olichom.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An M-PESA transaction already acted on, keyed by the hash of its code so a repeat is ignored. */
@Entity(tableName = "transactions")
data class ProcessedTransactionEntity(
    @PrimaryKey @ColumnInfo(name = "txHash") val smsHash: String,
    val txCode: String,
    val amount: Int,
    @ColumnInfo(name = "ts") val timestamp: Long,
    val status: Int
)
