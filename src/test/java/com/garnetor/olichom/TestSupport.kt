/*
 * Shared helpers for the tests. EngineTest gives each test a Host with the engine initialised and
 * SIM roles defaulted. The functions below read activation and queue rows straight from the
 * database, and waitInFlight polls without running the main looper.
 */
package com.garnetor.olichom

import com.garnetor.olichom.db.UssdQueueEntity
import com.garnetor.olichom.engine.AppDatabaseHolder
import com.garnetor.olichom.engine.DealEngine
import com.garnetor.olichom.engine.Engine
import com.garnetor.olichom.engine.SimManager
import com.garnetor.olichom.engine.StatsManager
import com.garnetor.olichom.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLog

/** A phone whose engine is initialised with both SIM roles set, as MainActivity leaves it. */
abstract class EngineTest {
    protected val host = Host()

    @Before
    fun initialiseEngine() {
        Engine.initialize(host.app)
        SimManager.ensureDefaults(host.app)
    }

    @After
    fun stopServices() = host.stop()
}

/** Waits without running the main looper, so a USSD reply posted there stays undelivered. */
fun waitInFlight(condition: () -> Boolean) {
    // Polls every 10 ms and throws IllegalStateException from check once 10 seconds have passed.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * Matches the "TYPE:" prefix that StatsManager.log writes under its tag; the colon stops one event
 * name from matching a longer name that starts with it.
 */
fun logged(event: String): Boolean = ShadowLog.getLogsForTag("StatsManager").any { it.msg.startsWith("$event:") }

fun newActivation(txCode: String = "TX00000001"): Long = runBlocking {
    // Uses txCode as the SMS hash too and status 0, so the row starts PENDING on the Ksh50 deal.
    StatsManager.insertActivation(txCode, txCode, "0712345678", DealEngine.matchExact(50)!!, "*1#", "*1#", 0, "JANE")
}

fun activationStatus(id: Long): String? = runBlocking { AppDatabaseHolder.get().activationDao().getById(id)?.status }

fun queueRow(activationId: Long): UssdQueueEntity? = runBlocking { AppDatabaseHolder.get().ussdQueueDao().getByActivationId(activationId) }

/** Puts a row in the queue without kicking it. */
fun insertRow(activationId: Long, paths: String, status: String = "PENDING", attempts: Int = 0) = runBlocking {
    val now = System.currentTimeMillis()
    // The row targets subscription 1, is due now and stores paths exactly as given, so a test can
    // pass text that is not a JSON list.
    AppDatabaseHolder.get().ussdQueueDao().insert(
        UssdQueueEntity(activationId = activationId, ussdPaths = paths, ussdSubId = 1, attempts = attempts,
            createdAt = now, scheduledAt = now, status = status)
    )
}
