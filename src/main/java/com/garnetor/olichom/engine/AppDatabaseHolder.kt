/*
 * Holds the one open Room database: open closes any earlier instance before building a new one on
 * the application context, and get throws until open has run.
 */
package com.garnetor.olichom.engine

import android.content.Context
import androidx.room.Room
import com.garnetor.olichom.db.AppDatabase

/** The app's Room database, opened by Engine.initialize. */
object AppDatabaseHolder {
    private const val DB_NAME = "olichom.db"

    @Volatile
    private var db: AppDatabase? = null

    fun open(context: Context) {
        db?.close()
        db = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME).build()
    }

    fun get(): AppDatabase = db ?: throw IllegalStateException("Engine.initialize has not run")
}
