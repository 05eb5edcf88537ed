/*
 * Resets stuck entries in the USSD queue table, restarts queue processing and logs the outcome;
 * any exception is logged as an error instead of propagating.
 */
package com.garnetor.olichom.engine

import android.content.Context

suspend fun recoverQueue(context: Context) {
    try {
        // Reset stuck queue items, then resume processing
        AppDatabaseHolder.get().ussdQueueDao().resetStuck()
        UssdQueueManager.processNext(context)
        StatsManager.log(context, "USSD_QUEUE_RECOVERED", "Queue recovery completed")
    } catch (e: Exception) {
        StatsManager.log(context, "USSD_RECOVER_ERROR", "Failed to recover: ${e.message}")
    }
}
