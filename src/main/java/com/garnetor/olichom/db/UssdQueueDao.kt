/*
 * Backs a USSD work queue whose rows move through the PENDING, PROCESSING, COMPLETED and FAILED
 * status strings. getNextPending picks the oldest due entry, update persists status changes,
 * resetStuck returns interrupted PROCESSING rows to PENDING, and deleteOld prunes finished rows.
 */
package com.garnetor.olichom.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UssdQueueDao {

    /**
     * An entry is due when scheduledAt is not after now; among due rows the earliest createdAt
     * wins, so a rescheduled retry keeps its original place once it is due again.
     */
    @Query("SELECT * FROM ussd_queue WHERE status = 'PENDING' AND scheduledAt <= :now ORDER BY createdAt ASC LIMIT 1")
    suspend fun getNextPending(now: Long): UssdQueueEntity?

    @Query("SELECT * FROM ussd_queue WHERE status = 'PROCESSING' LIMIT 1")
    suspend fun getProcessing(): UssdQueueEntity?

    @Query("SELECT COUNT(*) FROM ussd_queue WHERE status = 'PENDING'")
    suspend fun countPending(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(q: UssdQueueEntity): Long

    @Update
    suspend fun update(q: UssdQueueEntity)

    @Query("DELETE FROM ussd_queue WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Only finished rows older than before are removed; PENDING and PROCESSING entries stay
     * regardless of age.
     */
    @Query("DELETE FROM ussd_queue WHERE status IN ('COMPLETED', 'FAILED') AND createdAt < :before")
    suspend fun deleteOld(before: Long)

    @Query("DELETE FROM ussd_queue")
    suspend fun deleteAll()

    /** An activation can hold older finished rows beside its current one; the newest is returned. */
    @Query("SELECT * FROM ussd_queue WHERE activationId = :activationId ORDER BY id DESC LIMIT 1")
    suspend fun getByActivationId(activationId: Long): UssdQueueEntity?

    @Query("SELECT * FROM ussd_queue WHERE id = :id")
    suspend fun getById(id: Long): UssdQueueEntity?

    @Query("UPDATE ussd_queue SET status = 'PENDING' WHERE status = 'PROCESSING'")
    suspend fun resetStuck()
}
