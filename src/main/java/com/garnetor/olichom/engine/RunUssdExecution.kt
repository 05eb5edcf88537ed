/*
 * Runs one dequeued USSD request and records the outcome. Success marks the entry completed, and a
 * failure is rescheduled as PENDING with a delay until maxAttempts is reached. An exception marks
 * the entry failed with no retry. Every path ends by clearing currentExecution and asking the
 * queue for its next entry.
 */
package com.garnetor.olichom.engine

import android.content.Context
import com.garnetor.olichom.db.UssdQueueDao
import com.garnetor.olichom.db.UssdQueueEntity

private suspend fun runUssdExecution(
    context: Context,
    request: UssdQueueManager.UssdRequest,
    next: UssdQueueEntity,
    queueDao: UssdQueueDao
) {
    try {
        val success = UssdQueueManager.executeUssd(context, request)

        if (!success) {
            // attempts counts earlier failures. With attempts 0 and maxAttempts 3, newAttempt is
            // 1, so a retry is scheduled, and because the delay index uses the old count, this
            // first retry takes retryDelays[0].
            val newAttempt = next.attempts + 1

            if (newAttempt < next.maxAttempts) {
                // Falls back to the last configured delay once the attempts run past the list
                val delayMs = UssdQueueManager.retryDelays.getOrElse(next.attempts) {
                    UssdQueueManager.retryDelays.last()
                }

                val updated = next.copy(
                    attempts = newAttempt,
                    scheduledAt = System.currentTimeMillis() + delayMs,
                    status = "PENDING"
                )
                queueDao.update(updated)

                // The retry waits in the queue until scheduledAt; the finally block below frees the
                // queue for other due entries at once.
                StatsManager.log(context, "USSD_RETRY", "activationId=${request.activationId} attempt=$newAttempt delay=${delayMs}ms")
            } else {
                // This branch is reached when newAttempt equals maxAttempts, for example when
                // attempts 2 becomes 3, so an entry runs at most maxAttempts times.
                UssdQueueManager.markFailed(
                    context,
                    next.id,
                    "USSD failed - all paths exhausted after ${next.maxAttempts} attempts"
                )
                StatsManager.log(context, "USSD_FAILED", "activationId=${request.activationId} max retries exceeded")
            }
        } else {
            UssdQueueManager.markCompleted(context, next.id, request.activationId)
            StatsManager.log(context, "USSD_SUCCESS", "activationId=${request.activationId}")
        }
    } catch (t: Exception) {
        StatsManager.log(context, "USSD_EXEC_ERROR", "activationId=${request.activationId} error=${t.message}")
        UssdQueueManager.markFailed(context, next.id, "USSD execution error: ${t.message}")
    } finally {
        // This runs after success, retry, failure and exception alike, so the queue always moves
        // on.
        UssdQueueManager.currentExecution = null
        UssdQueueManager.processNext(context)
    }
}
