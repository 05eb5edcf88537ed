/*
 * Room access to the activations table: insert returns the new row's generated id, and getById
 * returns null when no row has that id.
 */
package com.garnetor.olichom.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ActivationDao {

    @Insert
    suspend fun insert(a: ActivationEntity): Long

    @Update
    suspend fun update(a: ActivationEntity)

    @Query("SELECT * FROM activations WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ActivationEntity?
}
