/*
 * Removes an activation's queue entry only while its status is PENDING, logging the removal. A
 * missing entry or any other status is left alone, and any exception is logged rather than thrown.
 */
package com.garnetor.olichom.engine

import android.content.Context

private suspend fun cancelUssdRequest(activationId: Long, context: Context) {
    try {
        val queueDao = AppDatabaseHolder.get().ussdQueueDao()
        val existing = queueDao.getByActivationId(activationId)

        // Only requests that have not started yet can be cancelled
        if (existing != null && existing.status == "PENDING") {
            queueDao.delete(existing.id)
            StatsManager.log(context, "USSD_CANCELLED", "activationId=$activationId")
        }
    } catch (t: Exception) {
        StatsManager.log(context, "USSD_CANCEL_ERROR", "Failed to cancel: ${t.message}")
    }
}
