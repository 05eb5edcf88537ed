package com.garnetor.olichom.engine

import android.content.Context

/** Sets up the database and StatsManager once for the application. */
object Engine {
    @Volatile
    private var app: Context? = null

    @Synchronized
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        // A repeat call with the same application does nothing; a different context reopens the
        // database.
        if (app === appContext) return
        AppDatabaseHolder.open(appContext)
        StatsManager.init(appContext)
        // Set last, so a call that throws leaves app unset and the next call tries again.
        app = appContext
    }
}
