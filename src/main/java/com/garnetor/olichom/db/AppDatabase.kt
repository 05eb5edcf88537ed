/*
 * Declares the Room schema, version 1, over five tables and hands out the four DAOs the engine
 * works through; AppDatabaseHolder builds the instance, and no schema file is exported.
 */
package com.garnetor.olichom.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        UssdQueueEntity::class,
        StatsEntity::class,
        TokenStateEntity::class,
        ProcessedTransactionEntity::class,
        ActivationEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ussdQueueDao(): UssdQueueDao
    abstract fun transactionDao(): TransactionDao
    abstract fun activationDao(): ActivationDao
    abstract fun stateDao(): StateDao
}
