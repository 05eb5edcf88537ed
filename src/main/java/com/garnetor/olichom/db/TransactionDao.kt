/*
 * Records processed transactions, with a lookup by txHash for duplicate checks, a newest-first
 * listing by ts and a full wipe.
 */
package com.garnetor.olichom.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TransactionDao {

    /**
     * With IGNORE, Room returns -1 instead of throwing when the insert conflicts with an existing
     * row, so callers can detect a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(tx: ProcessedTransactionEntity): Long

    @Query("SELECT txHash FROM transactions WHERE txHash = :hash LIMIT 1")
    suspend fun exists(hash: String): String?

    @Query("SELECT * FROM transactions ORDER BY ts DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<ProcessedTransactionEntity>

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()
}
