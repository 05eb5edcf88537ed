/*
 * Adds a PENDING queue entry for an activation, stores its USSD paths as JSON text, and then kicks
 * the queue. An unfinished entry blocks a second one for the same activation, but a COMPLETED or
 * FAILED entry does not.
 */
package com.garnetor.olichom.engine

import android.content.Context
import com.garnetor.olichom.db.UssdQueueEntity
import org.json.JSONArray

private suspend fun enqueueUssdRequest(
    activationId: Long,
    context: Context,
    ussdPaths: List<String>,
    ussdSubId: Int
) {
    try {
        val queueDao = AppDatabaseHolder.get().ussdQueueDao()
        val existing = queueDao.getByActivationId(activationId)

        // Skip if an unfinished request for this activation is already in the queue
        if (existing != null && existing.status != "COMPLETED" && existing.status != "FAILED") {
            StatsManager.log(context, "USSD_QUEUE", "Request already queued: activationId=$activationId")
            return
        }

        // The entity keeps the paths as text, so a list of two strings becomes a single JSON array
        // string.
        val ussdPathsJson = JSONArray(ussdPaths).toString()
        val now = System.currentTimeMillis()

        // scheduledAt equals createdAt, so the entry is due at once, and attempts starts at 0
        // against a limit of 3.
        val queueItem = UssdQueueEntity(
            activationId = activationId,
            ussdPaths = ussdPathsJson,
            ussdSubId = ussdSubId,
            attempts = 0,
            maxAttempts = 3,
            createdAt = now,
            scheduledAt = now,
            status = "PENDING"
        )

        queueDao.insert(queueItem)

        StatsManager.log(context, "USSD_QUEUED", "activationId=$activationId paths=${ussdPaths.size}")

        // The insert is awaited first, so the new entry is already stored when the queue is
        // kicked.
        UssdQueueManager.kick(context)
    } catch (t: Exception) {
        StatsManager.log(context, "USSD_QUEUE_ERROR", "Failed to enqueue: ${t.message}")
    }
}
