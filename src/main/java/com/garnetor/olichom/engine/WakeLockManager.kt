package com.garnetor.olichom.engine

import android.content.Context
import android.os.PowerManager

/**
 * WakeLockManager
 * - Holds a single partial wake lock for USSD work
 * - Only releases if held
 * - Logs via ProductionLogger
 */
object WakeLockManager {
    private const val TAG = "WakeLockManager"
    private const val NAME = "bundle_mtaani:ussd"

    @Volatile
    private var wakeLock: PowerManager.WakeLock? = null

    fun acquire(ctx: Context, timeoutMs: Long) {
        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // An already-held lock keeps its original timeout, and the new timeoutMs is ignored.
            if (wakeLock?.isHeld == true) {
                // Already held; don't double-acquire
                return
            }
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                NAME
            ).apply {
                // Not reference counted, so one release() frees it however often acquire ran.
                setReferenceCounted(false)
                // The timeout makes the system release the lock even if release() is never called.
                acquire(timeoutMs)
            }
            ProductionLogger.d(TAG) { "WakeLock acquired for ${timeoutMs}ms" }
        } catch (e: Throwable) {
            ProductionLogger.w(TAG, e) { "WakeLock acquire failed: ${e.message}" }
        }
    }

    fun release() {
        try {
            wakeLock?.let { wl ->
                if (wl.isHeld) {
                    wl.release()
                }
            }
        } catch (e: Throwable) {
            // Swallow exceptions but ensure we don't keep a dead reference
        } finally {
            // The reference is cleared even when release throws, so the next acquire makes a fresh
            // lock.
            wakeLock = null
        }
    }
}
