package com.garnetor.olichom

import android.app.Service
import android.content.Intent
import com.garnetor.olichom.engine.SimManager
import com.garnetor.olichom.engine.UssdService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UssdServiceTest : EngineTest() {

    /**
     * Leaves the activation id extra out when null, so the service sees an intent with no id at
     * all, and returns the last service the host started.
     */
    private fun execute(activationId: Long?, vararg paths: String): Service {
        host.app.startForegroundService(Intent(host.app, UssdService::class.java).apply {
            action = UssdService.ACTION_EXECUTE
            activationId?.let { putExtra(UssdService.EXTRA_ACTIVATION_ID, it) }
            putExtra(UssdService.EXTRA_USSD_PATHS, arrayOf(*paths))
        })
        // Under Robolectric startForegroundService only records the intent, so startServices must
        // create the service and deliver the start command.
        host.startServices()
        return host.services.last().get()
    }

    @Test
    fun executeRunsInTheForegroundAndQueuesTheRequest() {
        val id = newActivation()
        host.network.defaultReply = "Bundle sent"
        val service = execute(id, "*1#")

        // Execute must promote the service to the foreground, so its shadow holds the last
        // foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        host.awaitUntil { queueRow(id)?.status == "COMPLETED" }
        assertEquals("SUCCESS", activationStatus(id))
    }

    @Test
    fun executeRefusesWhatItCannotDial() {
        execute(null, "*1#")
        host.awaitUntil { logged("USSD_ERROR") }

        val noPaths = newActivation("TX00000001")
        // No varargs gives an empty paths array, which must fail the activation.
        execute(noPaths)
        host.awaitUntil { activationStatus(noPaths) == "FAILED" }

        // With these SIM roles, the activation is expected to fail before any queue row is
        // written.
        SimManager.setSimRoles(host.app, 1, 0)
        val noSim = newActivation("TX00000002")
        execute(noSim, "*1#")
        host.awaitUntil { activationStatus(noSim) == "FAILED" }
        assertEquals(null, queueRow(noSim))
    }

    @Test
    fun queueProcessorDialsPendingWorkThenStopsItself() {
        val id = newActivation()
        insertRow(id, """["*1#"]""")
        host.network.defaultReply = "Bundle sent"
        UssdService.startQueueProcessorService(host.app)

        host.awaitUntil { queueRow(id)?.status == "COMPLETED" }
        // Allows up to 30 seconds for the service to call stopSelf after the row completes.
        host.awaitUntil(30_000) { shadowOf(host.services.single().get()).isStoppedBySelf }
    }

    @Test
    fun aStickyRestartWithNoIntentResumesTheQueue() {
        val id = newActivation()
        insertRow(id, """["*1#"]""")
        host.network.defaultReply = "Bundle sent"
        val restarted = Robolectric.buildService(UssdService::class.java).create().also { host.services.add(it) }
        // A null intent, as on a sticky restart, must still make the service process the queued
        // row.
        restarted.get().onStartCommand(null, 0, 1)

        host.awaitUntil { queueRow(id)?.status == "COMPLETED" }
        host.awaitUntil(30_000) { shadowOf(restarted.get()).isStoppedBySelf }
    }

    @Test
    fun airtimeBalanceIsReadFromTheNetwork() {
        host.network.replies["*144#"] = "Your airtime balance is Ksh42.50. Expires 31/12/26."
        UssdService.dialAirtimeBalance(host.app, host.subId)
        host.awaitUntil { logged("AIRTIME_CHECKED") }
        // The reply "Ksh42.50" is expected to be logged as "42.5 KSH".
        assertTrue(ShadowLog.getLogsForTag("StatsManager").any { it.msg == "AIRTIME_CHECKED: Balance: 42.5 KSH" })

        host.network.replies.clear()
        UssdService.dialAirtimeBalance(host.app, host.subId)
        host.awaitUntil { logged("AIRTIME_CHECK_FAILED") }
    }
}
