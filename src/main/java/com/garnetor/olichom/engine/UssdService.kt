/*
 * Runs USSD-related work inside a foreground service. Callers start it through the companion
 * helpers, each sending an intent with one of three actions. onStartCommand first promotes the
 * service to foreground, then enqueues an activation's USSD paths, starts a polling monitor that
 * kicks the queue processor, or checks airtime balance under a wake lock, each on a background
 * coroutine. These branches raise activeTasks and lower it when their coroutine finishes, then
 * call checkAndStopServiceIfIdle, which stops the service after a delay only if the counter is
 * still zero and the queue reports no work. All coroutines share one supervisor scope that
 * onDestroy cancels.
 */
package com.garnetor.olichom.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.garnetor.olichom.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background USSD executor running as a foreground service with wake locks
 * Runs while there are pending USSD requests
 */
class UssdService : Service() {

    /**
     * Holds the intent actions and extras that onStartCommand dispatches on, plus static entry
     * points that start the service without needing an instance.
     */
    companion object {
        /**
         * Shared by createChannel and createNotification; a notification posted to a channel that
         * was never created is not shown on Android O and later.
         */
        private const val CHANNEL_ID = "bundle_mtaani_ussd"
        /**
         * The same id is used for startForeground and updateNotification, so each update replaces
         * the ongoing foreground notification instead of adding another.
         */
        private const val NOTIF_ID = 61001

        const val ACTION_EXECUTE = "com.garnetor.olichom.EXECUTE_USSD"
        const val ACTION_PROCESS_QUEUE = "com.garnetor.olichom.PROCESS_USSD_QUEUE"
        const val ACTION_DIAL_AIRTIME = "com.garnetor.olichom.DIAL_AIRTIME"
        const val EXTRA_ACTIVATION_ID = "activation_id"
        const val EXTRA_USSD_PATHS = "ussd_paths"
        const val EXTRA_USSD_SUB_ID = "ussd_sub_id"

        /**
         * Dial airtime balance directly - acquires wake lock and runs in foreground
         */
        fun dialAirtimeBalance(ctx: Context, subId: Int) {
            // Only the subscription id travels with the intent; onStartCommand reads it with a
            // default of -1 when it is absent.
            val intent = Intent(ctx, UssdService::class.java).apply {
                action = ACTION_DIAL_AIRTIME
                putExtra(EXTRA_USSD_SUB_ID, subId)
            }
            // A service started this way must call startForeground shortly after starting, which
            // is why onStartCommand does that before anything else.
            ctx.startForegroundService(intent)
        }

        /**
         * Enqueue USSD for execution
         */
        fun executeUssd(ctx: Context, activationId: Long, ussdPaths: Array<String>) {
            // The queue-processing start request is sent before the enqueue, and any exception
            // from either step is logged and recorded as a failed activation rather than thrown to
            // the caller.
            try {
                // Start foreground service first to keep it alive
                startQueueProcessorService(ctx)

                // Enqueue the request, only require USSD SIM
                val subId = SimManager.getUssdSubId(ctx)
                // Without a USSD SIM the request is never enqueued; the service started above
                // still runs its monitor, finds no work and stops itself after the idle timeouts.
                if (subId == null) {
                    StatsManager.log(ctx, "USSD_ERROR", "USSD SIM not configured")
                    StatsManager.markActivationFailed(activationId, "USSD SIM not configured")
                    return
                }
                UssdQueueManager.enqueue(ctx, activationId, ussdPaths.toList(), subId)
                StatsManager.log(ctx, "USSD_ENQUEUED", "activationId=$activationId paths=${ussdPaths.size}")
            } catch (e: Exception) {
                StatsManager.log(ctx, "USSD_ENQUEUE_ERROR", "Failed to enqueue: ${e.message}")
                StatsManager.markActivationFailed(activationId, "Failed to enqueue USSD: ${e.message}")
            }
        }

        /**
         * Start the queue processor service (keeps it alive)
         */
        fun startQueueProcessorService(ctx: Context) {
            // The platform can refuse to start a foreground service, for example from the
            // background, by throwing; the failure is only logged, so executeUssd still goes on to
            // enqueue.
            try {
                val i = Intent(ctx, UssdService::class.java)
                i.action = ACTION_PROCESS_QUEUE
                ctx.startForegroundService(i)
            } catch (t: Throwable) {
                StatsManager.log(
                    ctx,
                    "USSD_SERVICE_START_FAIL",
                    t.message ?: "Failed to start foreground service"
                )
            }
        }
    }

    /**
     * Work is launched on Dispatchers.IO. SupervisorJob keeps one failed child from cancelling the
     * monitor or other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * At most one monitor is kept here; startQueueMonitor cancels the previous one before
     * launching a new one.
     */
    @Volatile
    private var monitorJob: Job? = null

    /**
     * Counts the branches whose work has not finished; checkAndStopServiceIfIdle looks at it both
     * before and after its delay.
     */
    @Volatile
    private var activeTasks = 0

    /**
     * Set once foreground promotion succeeds. The idle check only stops a started service and
     * clears this flag first, so a second pending idle check does not stop it again.
     */
    @Volatile
    private var isServiceStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand builds the foreground notification on it.
        createChannel()
        StatsManager.log(applicationContext, "USSD_SERVICE", "Service onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancel all coroutines
        scope.cancel()

        // Release wake lock if we're destroying
        WakeLockManager.release()

        // Cancel monitoring
        monitorJob?.cancel()

        StatsManager.log(applicationContext, "USSD_SERVICE", "Service onDestroy")
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service after killing it and
     * deliver a null intent, which the ACTION_PROCESS_QUEUE branch handles.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ALWAYS call startForeground immediately
        try {
            startAsForeground()
            isServiceStarted = true
        } catch (e: Exception) {
            StatsManager.log(applicationContext, "USSD_SERVICE_ERROR", "Failed to start foreground in onStartCommand: ${e.message}")
            // Second attempt: it builds the notification directly and repeats the foreground call.
            // If this also fails, the command still runs without foreground status and
            // isServiceStarted stays false.
            try {
                val notification = createNotification()
                // The phone-call foreground type is only passed on Android Q and later, where
                // typed foreground services exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(this, NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                } else {
                    startForeground(NOTIF_ID, notification)
                }
                isServiceStarted = true
            } catch (e2: Exception) {
                StatsManager.log(applicationContext, "USSD_SERVICE_FATAL", "Cannot start foreground service: ${e2.message}")
            }
        }

        when (intent?.action) {
            ACTION_EXECUTE -> {
                // The -1 default means a missing extra is rejected by the activationId <= 0 check
                // below.
                val activationId = intent.getLongExtra(EXTRA_ACTIVATION_ID, -1L)
                val ussdPaths = intent.getStringArrayExtra(EXTRA_USSD_PATHS)?.toList() ?: emptyList()

                // Incremented before launching so that an idle check already pending from another
                // task sees this one as active.
                activeTasks++
                scope.launch(Dispatchers.IO) {
                    try {
                        // With no valid activation id there is nothing to mark failed, so the
                        // problem is only logged.
                        if (activationId <= 0L) {
                            StatsManager.log(applicationContext, "USSD_ERROR", "Missing activationId")
                            return@launch
                        }

                        if (ussdPaths.isEmpty()) {
                            StatsManager.markActivationFailed(activationId, "No USSD paths")
                            return@launch
                        }

                        val ussdSubId = SimManager.getUssdSubId(applicationContext)
                        if (ussdSubId == null) {
                            StatsManager.markActivationFailed(activationId, "USSD SIM not configured")
                            return@launch
                        }

                        updateNotification("Queuing USSD for activation $activationId...")
                        UssdQueueManager.enqueue(applicationContext, activationId, ussdPaths, ussdSubId)
                        updateNotification("USSD queued successfully")

                        StatsManager.log(
                            applicationContext,
                            "USSD_QUEUED",
                            "activationId=$activationId paths=${ussdPaths.size}"
                        )
                    } catch (e: Throwable) {
                        // Any throwable, including one from enqueue, marks the activation failed
                        // with its message and updates the notification text.
                        StatsManager.markActivationFailed(
                            activationId,
                            e.message ?: "USSD exception"
                        )
                        updateNotification("USSD error occurred")
                    } finally {
                        // finally runs on success, on each early return and on failure, so every
                        // increment above is matched by exactly one decrement.
                        activeTasks--
                        checkAndStopServiceIfIdle()
                    }
                }
                return START_STICKY
            }

            ACTION_PROCESS_QUEUE, null -> {
                // Service is already foreground, just start queue processing. A sticky restart
                // brings a null intent and resumes the queue the same way.
                activeTasks++
                startQueueMonitor()
                // Kicks the processor once straight away, without first asking hasWork, before the
                // monitor's first poll.
                UssdQueueManager.kick(applicationContext)
                return START_STICKY
            }

            ACTION_DIAL_AIRTIME -> {
                // Direct airtime dialing with wake lock
                val subId = intent.getIntExtra(EXTRA_USSD_SUB_ID, -1)

                activeTasks++
                scope.launch(Dispatchers.IO) {
                    try {
                        // Acquire wake lock for 60 seconds
                        WakeLockManager.acquire(applicationContext, 60_000L)

                        // Check balance
                        val balance = if (subId > 0) {
                            val subscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                            // Maps the subscription id to its SIM slot. This is null when the
                            // manager is unavailable or no active subscription has that id, and
                            // null is then passed on like the no-SIM case.
                            val slotIndex = subscriptionManager?.activeSubscriptionInfoList
                                ?.firstOrNull { it.subscriptionId == subId }
                                ?.simSlotIndex

                            AirtimeBalanceService.checkBalanceSilently(applicationContext, slotIndex)
                        } else {
                            AirtimeBalanceService.checkBalanceSilently(applicationContext, null)
                        }

                        if (balance != null) {
                            StatsManager.log(applicationContext, "AIRTIME_CHECKED", "Balance: $balance KSH")
                        } else {
                            StatsManager.log(applicationContext, "AIRTIME_CHECK_FAILED", "Failed to get balance")
                        }

                    } catch (e: Throwable) {
                        StatsManager.log(applicationContext, "AIRTIME_ERROR", e.message ?: "error")
                    } finally {
                        // Release wake lock
                        WakeLockManager.release()

                        activeTasks--
                        checkAndStopServiceIfIdle()
                    }
                }
            }
        }

        // The airtime branch and an unknown action fall through to here.
        return START_STICKY
    }

    /**
     * Catches and logs its own failures, so onStartCommand continues even when promotion to
     * foreground fails here.
     */
    private fun startAsForeground() {
        val notification = createNotification()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIF_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                )
            } else {
                startForeground(NOTIF_ID, notification)
            }
            StatsManager.log(applicationContext, "USSD_SERVICE", "Foreground service started")
        } catch (e: Exception) {
            StatsManager.log(applicationContext, "USSD_SERVICE_ERROR", "Failed to start foreground: ${e.message}")
        }
    }

    private fun createChannel() {
        // Low importance with badge, vibration and sound disabled keeps the persistent
        // notification unobtrusive.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "OLICKHOM Automation",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Background USSD execution"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(customText: String? = null): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across every
        // notification. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A null customText, as in the initial foreground notification, falls back to the generic
        // progress text.
        val text = customText ?: "Processing USSD requests in background..."

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("OLICKHOM - Background USSD")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Reposts under NOTIF_ID to change the visible text. Any failure is swallowed so that a
     * notification problem never fails the USSD or enqueue work.
     */
    private fun updateNotification(text: String) {
        try {
            val notification = createNotification(text)
            val manager = getSystemService(NotificationManager::class.java)
            manager?.notify(NOTIF_ID, notification)
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Polls every 1.5 seconds. While the queue has work it kicks the processor and clears the idle
     * timer; the first empty poll starts the timer. For example, with empty polls at 0, 1.5, 3.0,
     * 4.5 and 6.0 seconds, elapsed reaches at least 6000 ms on the fifth poll and the loop ends.
     * Work seen at any poll resets the timer.
     */
    private fun startQueueMonitor() {
        monitorJob?.cancel()
        monitorJob = scope.launch(Dispatchers.IO) {
            try {
                var lastWorkCheck: Long? = null
                val timeoutMs = 6000L // 6 seconds timeout

                while (true) {
                    val hasWork = UssdQueueManager.hasWork(applicationContext)

                    if (hasWork) {
                        // Queue has work, kick the processor
                        UssdQueueManager.kick(applicationContext)
                        lastWorkCheck = null
                    } else {
                        // No work - start timeout
                        if (lastWorkCheck == null) {
                            lastWorkCheck = System.currentTimeMillis()
                        }

                        val elapsed = System.currentTimeMillis() - lastWorkCheck

                        if (elapsed >= timeoutMs) {
                            break
                        }
                    }

                    delay(1500L)
                }

            } catch (e: Exception) {
                StatsManager.log(
                    applicationContext,
                    "USSD_MONITOR_ERROR",
                    e.message ?: "monitor error"
                )
            } finally {
                // Matches the increment made in the ACTION_PROCESS_QUEUE branch. It also runs when
                // startQueueMonitor cancels this job to replace it.
                activeTasks--
                checkAndStopServiceIfIdle()
            }
        }
    }

    /**
     * Launches a delayed check only when the counter is at or below zero; otherwise a later
     * decrement will call this again.
     */
    private fun checkAndStopServiceIfIdle() {
        // Only check if we have no active tasks
        if (activeTasks <= 0) {
            scope.launch(Dispatchers.IO) {
                // The five-second wait gives a new start command time to raise activeTasks before
                // the service is stopped.
                delay(5000L)

                // Double-check after delay
                if (activeTasks > 0) return@launch

                if (isServiceStarted) {
                    val hasWork = UssdQueueManager.hasWork(applicationContext)

                    if (!hasWork) {
                        isServiceStarted = false

                        // Removes the foreground notification first, then stopSelf ends the
                        // service, which leads to onDestroy cancelling the shared scope.
                        ServiceCompat.stopForeground(
                            this@UssdService,
                            ServiceCompat.STOP_FOREGROUND_REMOVE
                        )
                        stopSelf()

                        StatsManager.log(
                            applicationContext,
                            "USSD_SERVICE",
                            "Service stopped - idle and queue empty"
                        )
                    } else {
                        // The service stays alive, but nothing re-runs this check until another
                        // task finishes and calls it again.
                        StatsManager.log(
                            applicationContext,
                            "USSD_SERVICE",
                            "Idle tasks but queue still has work - staying alive"
                        )
                    }
                }
            }
        }
    }

    /**
     * Dials a USSD code via the call intent
     */
    private fun dialViaCallIntent(ctx: Context, ussdCode: String, subId: Int): Boolean {
        return UssdDialer.dialViaCallIntent(ctx, ussdCode, subId)
    }
}
