/*
 * Launches MainActivity on a Host with one SIM of subscription 7 and checks what onCreate leaves
 * behind: the queue service started, a token balance of 0, both SIM roles defaulted to that SIM
 * and exactly one SMS recovery job scheduled.
 */
package com.garnetor.olichom

import androidx.work.WorkManager
import com.garnetor.olichom.engine.SimManager
import com.garnetor.olichom.engine.StatsManager
import com.garnetor.olichom.engine.UssdService
import com.garnetor.olichom.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host(subId = 7)

    @After
    fun stop() = host.stop()

    @Test
    fun startInitialisesEngineSetsSimRolesAndSchedulesRecovery() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(UssdService.ACTION_PROCESS_QUEUE, shadowOf(host.app).peekNextStartedService().action)
        // Waits until the Host reports no recovery running, so the checks below do not race the
        // queue recovery begun in onCreate.
        host.awaitUntil { !host.recoveryRunning() }

        assertEquals(0, runBlocking { StatsManager.getTokenBalance() })
        assertEquals(7, SimManager.getPaymentSubId(host.app))
        assertEquals(7, SimManager.getUssdSubId(host.app))
        val work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(MainActivity.SMS_RECOVERY_WORK).get()
        assertEquals(1, work.size)
    }
}
