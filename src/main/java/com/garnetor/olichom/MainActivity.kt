/*
 * Brings the app up in a fixed order. Engine.initialize opens the database first, because
 * AppDatabaseHolder.get throws until then. SIM roles then get their defaults and the SMS,
 * phone-state, call and notification permissions are requested. Last, the recovery worker is
 * scheduled and the USSD queue is recovered and its processing service started.
 */
package com.garnetor.olichom

import android.Manifest
import android.app.Activity
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garnetor.olichom.engine.Engine
import com.garnetor.olichom.engine.SimManager
import com.garnetor.olichom.engine.SmsRecoveryWorker
import com.garnetor.olichom.engine.UssdQueueManager
import com.garnetor.olichom.engine.UssdService
import java.util.concurrent.TimeUnit

/** The app's start: sets the engine going. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Engine.initialize(this)
        SimManager.ensureDefaults(this)
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS
            ),
            1
        )
        // KEEP leaves a job already scheduled under SMS_RECOVERY_WORK in place, so relaunching
        // does not restart its 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            SMS_RECOVERY_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SmsRecoveryWorker>(15, TimeUnit.MINUTES).build()
        )
        UssdQueueManager.recover(this)
        UssdService.startQueueProcessorService(this)
    }

    companion object {
        const val SMS_RECOVERY_WORK = "sms_recovery"
    }
}
