/*
 * Asks the queue to process its next request, and logs any failure instead of throwing it.
 */
package com.garnetor.olichom.engine

import android.content.Context

private suspend fun kickUssdQueue(context: Context) {
    try {
        UssdQueueManager.processNext(context)
    } catch (t: Exception) {
        StatsManager.log(context, "USSD_KICK_ERROR", "Failed to kick queue: ${t.message}")
    }
}
