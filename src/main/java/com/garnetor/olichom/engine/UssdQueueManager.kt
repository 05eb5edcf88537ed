package com.garnetor.olichom.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.garnetor.olichom.db.UssdQueueEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray

/**
 * Serialises USSD work through a Room-backed queue so that only one request dials at a time. Item
 * status moves from PENDING to PROCESSING, then to COMPLETED, FAILED or back to PENDING for a retry.
 * CANCELLED is set from outside.
 */
object UssdQueueManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later queue
     * operation with it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val executionMutex = Mutex()

    // Timeout per USSD path
    private const val PATH_TIMEOUT_MS = 12000L

    // Retry backoff delays: 1s, 2s, 4s, 8s
    internal val retryDelays = listOf(1000L, 2000L, 4000L, 8000L)

    // Maximum total time for one USSD request (60 seconds)
    private const val MAX_REQUEST_TIME_MS = 60000L

    /**
     * Returns at once. The insert, the log and the processing kick all run on the IO scope, so the
     * caller never waits on the database.
     */
    fun enqueue(context: Context, activationId: Long, ussdPaths: List<String>, ussdSubId: Int) {
        scope.launch {
            try {
                val appContext = context.applicationContext
                val db = AppDatabaseHolder.get()
                val queueDao = db.ussdQueueDao()

                val now = System.currentTimeMillis()
                val queueItem = UssdQueueEntity(
                    activationId = activationId,
                    ussdPaths = JSONArray(ussdPaths).toString(),
                    ussdSubId = ussdSubId,
                    createdAt = now,
                    scheduledAt = now,
                    status = "PENDING"
                )

                queueDao.insert(queueItem)
                StatsManager.log(appContext, "USSD_QUEUED", "activationId=$activationId paths=${ussdPaths.size}")

                // Try to process if idle
                processNext(appContext)

            } catch (e: Exception) {
                StatsManager.log(context, "USSD_QUEUE_ERROR", "Failed to enqueue: ${e.message}")
            }
        }
    }

    /**
     * This only changes the stored status. A request that is already dialing is not interrupted,
     * because currentExecution and its coroutine are left untouched.
     */
    fun cancel(context: Context, activationId: Long) {
        scope.launch {
            try {
                val appContext = context.applicationContext
                val db = AppDatabaseHolder.get()
                val queueDao = db.ussdQueueDao()

                val item = queueDao.getByActivationId(activationId)
                if (item != null) {
                    queueDao.update(item.copy(status = "CANCELLED"))
                    StatsManager.log(appContext, "USSD_CANCELLED", "activationId=$activationId")
                }
            } catch (e: Exception) {
                StatsManager.log(context, "USSD_CANCEL_ERROR", "Failed to cancel: ${e.message}")
            }
        }
    }

    /**
     * Kick queue processing - starts the next pending item
     */
    fun kick(context: Context) {
        scope.launch {
            processNext(context.applicationContext)
        }
    }

    /**
     * Recover a stuck item - resets PROCESSING to PENDING and resumes processing
     */
    fun recover(context: Context) {
        // Only one PROCESSING row is read and reset, so this handles a single stuck item per call.
        scope.launch {
            try {
                val appContext = context.applicationContext
                val db = AppDatabaseHolder.get()
                val queueDao = db.ussdQueueDao()

                val stuck = queueDao.getProcessing()
                if (stuck != null) {
                    queueDao.update(stuck.copy(status = "PENDING"))
                    StatsManager.log(appContext, "USSD_RECOVERED", "activationId=${stuck.activationId}")
                }

                // Also try to process next
                processNext(appContext)

            } catch (e: Exception) {
                StatsManager.log(context, "USSD_RECOVER_ERROR", "Failed to recover: ${e.message}")
            }
        }
    }

    /**
     * The mutex and currentExecution together keep at most one request running. The lock is
     * released as soon as the executing coroutine is launched, so the USSD call itself runs
     * outside the lock.
     */
    internal suspend fun processNext(context: Context) {
        executionMutex.withLock {
            if (currentExecution != null) {
                return // Already processing
            }

            val db = AppDatabaseHolder.get()
            val queueDao = db.ussdQueueDao()

            // Get next pending item that hasn't failed within cooldown
            val now = System.currentTimeMillis()
            val nextItem = queueDao.getNextPending(now)

            if (nextItem != null) {
                // Mark as processing
                queueDao.update(nextItem.copy(status = "PROCESSING"))
                // Emit update
                try { ActivationBroadcastManager.sendActivationUpdatedBroadcast(context, nextItem.activationId, "PENDING", "ussd_started") } catch (_: Throwable) {}

                // Parse USSD paths
                val pathsList = mutableListOf<String>()
                // A row whose paths are not a JSON array of strings fails for good here. It gets
                // no retry.
                try {
                    val pathsJson = JSONArray(nextItem.ussdPaths)
                    for (i in 0 until pathsJson.length()) {
                        pathsList.add(pathsJson.getString(i))
                    }
                } catch (e: Exception) {
                    StatsManager.log(context, "USSD_PARSE_ERROR", "Failed to parse paths: ${e.message}")
                    markFailed(context, nextItem.id, "Failed to parse USSD paths")
                    // The mutex is still held here, so the next item is processed in a new coroutine
                    scope.launch { processNext(context) }
                    return
                }

                val request = UssdRequest(
                    activationId = nextItem.activationId,
                    ussdPaths = pathsList,
                    ussdSubId = nextItem.ussdSubId,
                    attempts = nextItem.attempts
                )

                // This is set while the lock is held, so any concurrent processNext that gets the
                // lock next sees it and returns.
                currentExecution = request

                // Execute
                scope.launch {
                    // This coroutine does not hold the mutex. It clears currentExecution itself
                    // and then takes the lock again through processNext.
                    val success = executeUssd(context, request)

                    if (success) {
                        markCompleted(context, nextItem.id, nextItem.activationId)
                    } else {
                        // Retry logic with backoff
                        if (queueDao.getById(nextItem.id)?.status == "CANCELLED") {
                            // Cancelled while dialing: it stays cancelled and is not retried.
                        } else if (nextItem.attempts < retryDelays.size) {
                            // attempts indexes the backoff table. For example, attempts=2 gives
                            // 4000 ms, and once attempts reaches 4 the item is failed. That is
                            // five executions in total.
                            val retryDelay = retryDelays[nextItem.attempts]
                            val retryTime = System.currentTimeMillis() + retryDelay

                            queueDao.update(
                                nextItem.copy(
                                    status = "PENDING",
                                    attempts = nextItem.attempts + 1,
                                    scheduledAt = retryTime
                                )
                            )

                            StatsManager.log(context, "USSD_RETRY", "activationId=${nextItem.activationId} attempt=${nextItem.attempts + 1} delay=${retryDelay}ms")
                        } else {
                            markFailed(context, nextItem.id, "Max retries exceeded")
                        }
                    }

                    // This must be cleared before the recursive call. Otherwise processNext would
                    // see work in progress and never pick up the next item.
                    currentExecution = null
                    processNext(context) // Process next
                }
            }
        }
    }

    /**
     * Execute USSD with device policy multi-path fallback
     */
    internal suspend fun executeUssd(context: Context, request: UssdRequest): Boolean {
        // The elapsed limit is checked only before each path. A path already started can still run
        // its full 12 s, so a request may exceed 60 s by up to one path timeout.
        val startTime = System.currentTimeMillis()

        // Acquire wake lock to prevent CPU from sleeping during USSD execution
        WakeLockManager.acquire(context.applicationContext, MAX_REQUEST_TIME_MS)

        return try {
            // Paths are tried in order and the first success ends the request. An empty list
            // returns false without dialing.
            for ((pathIndex, path) in request.ussdPaths.withIndex()) {
                // Check timeout
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed > MAX_REQUEST_TIME_MS) {
                    StatsManager.log(context, "USSD_TIMEOUT", "activationId=${request.activationId} elapsed=${elapsed}ms")
                    return false
                }

                StatsManager.log(context, "USSD_ATTEMPT", "activationId=${request.activationId} path=$path index=$pathIndex")

                try {
                    val success = trySendUssd(context, path, request.ussdSubId, request.activationId)

                    if (success) {
                        return true
                    }
                } catch (e: Exception) {
                    StatsManager.log(context, "USSD_PATH_ERROR", "activationId=${request.activationId} path=$path error=${e.message}")
                }

                // Wait between paths (except last)
                if (pathIndex < request.ussdPaths.size - 1) {
                    // This pause is skipped after the last path, so a request with one path adds
                    // no delay.
                    delay(500)
                }
            }
            false
        } finally {
            // Always release wake lock to allow CPU to sleep
            WakeLockManager.release()
        }
    }

    /**
     * Suspends until the USSD callback fires. Callbacks are delivered on the main looper.
     * UssdResponseHandler resumes with the reply, or with an error for a failure reply or a failed
     * request.
     */
    internal suspend fun sendUssdAndWait(tm: TelephonyManager, code: String, activationId: Long): String {
        return suspendCancellableCoroutine { cont ->
            tm.sendUssdRequest(code, UssdResponseHandler(cont, activationId), Handler(Looper.getMainLooper()))
        }
    }

    private suspend fun trySendUssd(context: Context, code: String, subId: Int, activationId: Long): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val sim = tm.createForSubscriptionId(subId)
            // On timeout this throws TimeoutCancellationException, which the generic catch below
            // turns into false for this path only.
            val response = withTimeout(PATH_TIMEOUT_MS) { sendUssdAndWait(sim, code, activationId) }
            
            val lowerResponse = response.lowercase()
            // A response counts as failed only if it contains one of these phrases, matched
            // without regard to case. Any other text is treated as success.
            if (lowerResponse.contains("ussd failed") || lowerResponse.contains("transaction failed") || lowerResponse.contains("insufficient balance")) {
                // Failed responses are logged cut to 100 chars and successful ones to 180, to keep
                // log lines bounded.
                StatsManager.log(context, "USSD_RESPONSE_FAILED", "activationId=$activationId response=${response.take(100)}")
                return false
            }
            
            StatsManager.log(context, "USSD_RESPONSE", "activationId=$activationId response=${response.take(180)}")
            true
        } catch (e: SecurityException) {
            StatsManager.log(context, "USSD_SECURITY", "activationId=$activationId error=${e.message}")
            false
        } catch (e: Exception) {
            StatsManager.log(context, "USSD_ERROR", "activationId=$activationId code=$code error=${e.message}")
            false
        }
    }

    internal suspend fun markCompleted(context: Context, queueId: Long, activationId: Long) {
        try {
            val db = AppDatabaseHolder.get()
            val queueDao = db.ussdQueueDao()

            // Try to get from processing first
            val processing = queueDao.getProcessing()
            // The PROCESSING row is preferred. If it does not match, the item is looked up by
            // activationId, and the update happens only if the queue id also matches.
            if (processing != null && processing.id == queueId) {
                queueDao.update(processing.copy(status = "COMPLETED"))
            } else {
                // Try by activationId
                val item = queueDao.getByActivationId(activationId)
                if (item != null && item.id == queueId) {
                    queueDao.update(item.copy(status = "COMPLETED"))
                } else {
                    StatsManager.log(context, "USSD_QUEUE_WARN", "Could not find queue item $queueId to mark as completed")
                    return
                }
            }

            // Cleanup old items
            val cutoff = System.currentTimeMillis() - (24 * 60 * 60 * 1000L) // 24 hours
            queueDao.deleteOld(cutoff)

        } catch (e: Exception) {
            StatsManager.log(context, "USSD_QUEUE_UPDATE_ERROR", "Failed to mark completed: ${e.message}")
        }
    }

    internal suspend fun markFailed(context: Context, queueId: Long, error: String) {
        try {
            val db = AppDatabaseHolder.get()
            val queueDao = db.ussdQueueDao()
            val actDao = db.activationDao()

            // Try to get from processing first
            val processing = queueDao.getProcessing()
            val activationId: Long

            if (processing != null && processing.id == queueId) {
                activationId = processing.activationId
            } else {
                // The item is no longer PROCESSING (recovered or cancelled), so look it up by its id
                val byId = queueDao.getById(queueId)
                if (byId != null) {
                    activationId = byId.activationId
                } else {
                    StatsManager.log(context, "USSD_QUEUE_WARN", "Could not find queue item $queueId to mark as failed")
                    return
                }
            }

            // IMPORTANT: Check if activation already succeeded before marking as failed
            val activation = actDao.getById(activationId)
            if (activation != null) {
                // Safety check 1: If activation status is SUCCESS, don't mark as failed
                if (activation.status == "SUCCESS") {
                    StatsManager.log(context, "USSD_ALREADY_SUCCESS", "activationId=$activationId ussdDialed=${activation.ussdDialed.take(50)} - skipping failed mark")
                    // Just update queue status to FAILED (for tracking), but don't affect activation
                    if (processing != null && processing.id == queueId) {
                        queueDao.update(processing.copy(status = "FAILED"))
                    }
                    return
                }

                // Safety check 2: If ussdDialed has a value and status is still PENDING,
                // the USSD was dialed; this is logged and the failed mark still proceeds
                if (activation.ussdDialed.isNotEmpty() && activation.status == "PENDING") {
                    StatsManager.log(context, "USSD_DIALED_PENDING", "activationId=$activationId ussdDialed=${activation.ussdDialed.take(50)} - USSD was dialed but status still pending, allowing failed mark")
                }
            }

            if (processing != null && processing.id == queueId) {
                queueDao.update(processing.copy(status = "FAILED"))
                StatsManager.markActivationFailed(activationId, error)
            } else {
                // Try by activationId
                val item = queueDao.getByActivationId(activationId)
                if (item != null && item.id == queueId) {
                    queueDao.update(item.copy(status = "FAILED"))
                    StatsManager.markActivationFailed(activationId, error)
                }
            }

        } catch (e: Exception) {
            StatsManager.log(context, "USSD_QUEUE_UPDATE_ERROR", "Failed to mark failed: ${e.message}")
        }
    }

    /**
     * This is read under the mutex but cleared from the executing coroutine without it. Volatile
     * makes that write visible to the next processNext.
     */
    @Volatile
    internal var currentExecution: UssdRequest? = null

    data class UssdRequest(
        val activationId: Long,
        val ussdPaths: List<String>,
        val ussdSubId: Int,
        val attempts: Int = 0
    )

    /**
     * On error this returns a map holding only the "error" key, so callers cannot rely on the
     * count keys being present.
     */
    suspend fun getQueueStatus(context: Context): Map<String, Any> {
        return try {
            val db = AppDatabaseHolder.get()
            val queueDao = db.ussdQueueDao()
            val pending = queueDao.countPending()
            val processing = queueDao.getProcessing()

            mapOf(
                "pendingCount" to pending,
                "isProcessing" to (processing != null),
                "currentActivationId" to (processing?.activationId ?: -1L)
            )
        } catch (e: Exception) {
            mapOf("error" to (e.message ?: "unknown"))
        }
    }

    /**
     * Returns true if there is pending or in-progress USSD work.
     * Returns false if the queue can't be read.
     */
    suspend fun hasWork(context: Context): Boolean {
        // A database error counts as no work, so callers waiting on this will not be kept running
        // by a broken queue.
        return try {
            val db = AppDatabaseHolder.get()
            val queueDao = db.ussdQueueDao()
            val pending = queueDao.countPending()
            val processing = queueDao.getProcessing()
            pending > 0 || processing != null
        } catch (e: Exception) {
            StatsManager.log(context, "USSD_QUEUE_STATUS_ERROR", "Failed to read queue status: ${e.message}")
            false
        }
    }
}
