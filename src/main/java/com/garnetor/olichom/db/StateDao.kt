/*
 * Reads and writes the single-row stats and token tables; each REPLACE insert overwrites the row
 * with the same id, which defaults to 1.
 */
package com.garnetor.olichom.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StateDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStats(s: StatsEntity)

    /**
     * Returns null until a stats row with id 1 has been stored.
     */
    @Query("SELECT * FROM stats WHERE id = 1 LIMIT 1")
    suspend fun getStats(): StatsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTokenState(s: TokenStateEntity)

    @Query("SELECT * FROM tokens WHERE id = 1 LIMIT 1")
    suspend fun getTokenState(): TokenStateEntity?
}
