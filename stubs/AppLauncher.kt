// The app's launcher on Robolectric, its host here. It does the host's part and asserts nothing:
// gives the phone one active SIM and the app's permissions, puts the SMS lines of the file named by
// -Dsms in the inbox stand-in (a minute apart, the last line newest), sets the network stand-in's reply to -Dreply, starts MainActivity,
// runs the work and the services that the app scheduled and started, waits until the queue has no
// work, and prints the app's log, the token balance and the activations.
//   mvn -q test -Dtest=AppLauncher -Dsms=example-sms.txt -Dreply="Your bundle is active"
package com.garnetor.olichom.stubs

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garnetor.olichom.MainActivity
import com.garnetor.olichom.engine.AppDatabaseHolder
import com.garnetor.olichom.engine.StatsManager
import com.garnetor.olichom.engine.UssdQueueManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The host's part: one active SIM, the app's permissions, the inbox and network stand-ins, WorkManager's host. */
class Host(val subId: Int = 1) {
    val app: Application = RuntimeEnvironment.getApplication()
    val inbox = SmsInboxProvider.install()
    val network = UssdNetwork.install(app, subId)
    val services = mutableListOf<ServiceController<out Service>>()

    init {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo()
        )
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.POST_NOTIFICATIONS
        )
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Starts each service the app asked for, as Android would: one instance a class, a start command an intent. */
    fun startServices() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val running = services.firstOrNull { it.get().javaClass == cls && !shadowOf(it.get()).isStoppedBySelf }
            val controller = running ?: Robolectric.buildService(cls, intent).create().also { services.add(it) }
            // The startId given is the number of services built so far, whereas Android numbers
            // start requests separately for each service.
            controller.withIntent(intent).startCommand(0, services.size)
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    fun awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            Thread.sleep(20)
        }
    }

    fun recoveryRunning(): Boolean = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(MainActivity.SMS_RECOVERY_WORK).get().any { it.state == WorkInfo.State.RUNNING }

    fun queueBusy(): Boolean = runBlocking { UssdQueueManager.hasWork(app) }

    fun stop() {
        services.forEach { it.destroy() }
        inbox.shutdown()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private lateinit var host: Host

    @Test
    fun launch() {
        host = Host()
        // One message a line, a minute apart, the last line newest.
        val lines = System.getProperty("sms")?.let { File(it).readLines().filter(String::isNotBlank) }.orEmpty()
        val now = System.currentTimeMillis()
        lines.forEachIndexed { i, body -> host.inbox.receive(body, date = now - (lines.size - i) * 60_000L) }
        host.network.defaultReply = System.getProperty("reply")

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Settled once the recovery work is done and the queue has stayed empty for a second.
        var idleSince = 0L
        host.awaitUntil(120_000) {
            if (host.recoveryRunning() || host.queueBusy()) idleSince = 0L
            else if (idleSince == 0L) idleSince = System.currentTimeMillis()
            idleSince != 0L && System.currentTimeMillis() - idleSince > 1000
        }

        println("== app log")
        ShadowLog.getLogs().filter { it.tag == "StatsManager" }.forEach { println(it.msg) }
        println("== token balance: ${runBlocking { StatsManager.getTokenBalance() }}")
        println("== activations")
        AppDatabaseHolder.get().query("SELECT id, phone, dealName, processedUssd, status FROM activations", null).use { c ->
            while (c.moveToNext()) {
                println("#${c.getLong(0)} ${c.getString(1)} ${c.getString(2)} ${c.getString(3)} ${c.getString(4)}")
            }
        }
    }

    @After
    fun stop() = host.stop()
}
