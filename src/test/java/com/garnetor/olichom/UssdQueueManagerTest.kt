/*
 * Drives UssdQueueManager end to end against the Host's network. A queued request is dialled under
 * a wake lock and completes its activation, and a failure reply moves on to the next path. A
 * failed attempt is retried after a backoff. Rows out of attempts or with unreadable paths fail,
 * and cancel stops rows that have not started. Rows left PROCESSING are recovered, and the status
 * query counts pending and busy rows.
 */
package com.garnetor.olichom

import com.garnetor.olichom.engine.UssdQueueManager
import com.garnetor.olichom.engine.recoverQueue
import com.garnetor.olichom.engine.sendUssdResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class UssdQueueManagerTest : EngineTest() {

    @Test
    fun dialsAQueuedRequestWithTheWakeLockHeld() {
        val id = newActivation()
        host.network.replies["*1#"] = "Bundle sent"
        UssdQueueManager.enqueue(host.app, id, listOf("*1#"), 1)

        waitInFlight { host.network.sent.isNotEmpty() }
        // waitInFlight keeps the reply undelivered, so the request is caught mid-dial with the
        // wake lock still held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        host.awaitUntil { queueRow(id)?.status == "COMPLETED" }
        assertEquals("SUCCESS", activationStatus(id))
    }

    @Test
    fun aFailureReplyTriesTheNextPath() {
        val id = newActivation()
        // The first path's reply reads as a failure, so the second path is dialled and it
        // completes the activation.
        host.network.replies["*1#"] = "USSD failed, try again"
        host.network.replies["*2#"] = "Bundle sent"
        UssdQueueManager.enqueue(host.app, id, listOf("*1#", "*2#"), 1)

        host.awaitUntil { queueRow(id)?.status == "COMPLETED" }
        assertEquals(listOf("*1#", "*2#"), host.network.sent)
        assertEquals("SUCCESS", activationStatus(id))
    }

    @Test
    fun aFailedCallbackIsRetriedAfterItsBackoff() {
        val id = newActivation()
        UssdQueueManager.enqueue(host.app, id, listOf("*1#"), 1)

        // With no reply set for the code, the first attempt does not succeed. The row stays
        // PENDING with attempts 1 and is rescheduled at least 1000 ms after its creation, while
        // the activation stays PENDING.
        host.awaitUntil { queueRow(id)?.attempts == 1 }
        val row = queueRow(id)!!
        assertEquals("PENDING", row.status)
        assertTrue(row.scheduledAt >= row.createdAt + 1000)
        assertEquals("PENDING", activationStatus(id))

        host.network.defaultReply = "Bundle sent"
        // Kicks on every poll until the rescheduled row is dialled again; the two sends are the
        // first try and the retry.
        host.awaitUntil {
            UssdQueueManager.kick(host.app)
            queueRow(id)?.status == "COMPLETED"
        }
        assertEquals(2, host.network.sent.size)
    }

    @Test
    fun requestsThatFailForGood() {
        val exhausted = newActivation("TX00000001")
        // attempts equal to retryDelays.size leaves no retry, and paths without brackets are not a
        // JSON list. Across the two rows exactly one dial happens before both fail.
        insertRow(exhausted, """["*1#"]""", attempts = UssdQueueManager.retryDelays.size)
        val unparsable = newActivation("TX00000002")
        insertRow(unparsable, "*1#")
        UssdQueueManager.kick(host.app)

        // The row is marked before its activation.
        host.awaitUntil { activationStatus(exhausted) == "FAILED" && activationStatus(unparsable) == "FAILED" }
        assertEquals("FAILED", queueRow(exhausted)?.status)
        assertEquals("FAILED", queueRow(unparsable)?.status)
        assertEquals(1, host.network.sent.size)
    }

    @Test
    fun aCancelledRequestIsNotDialled() {
        val id = newActivation()
        // An older FAILED row for the same activation is also present. After cancel, even a kick
        // dials nothing within 300 ms.
        insertRow(id, """["*0#"]""", status = "FAILED")
        insertRow(id, """["*1#"]""")
        UssdQueueManager.cancel(host.app, id)
        host.awaitUntil { queueRow(id)?.status == "CANCELLED" }

        UssdQueueManager.kick(host.app)
        Thread.sleep(300)
        assertTrue(host.network.sent.isEmpty())
    }

    @Test
    fun cancelDoesNotInterruptARequestInProgress() {
        val id = newActivation()
        host.network.defaultReply = "Bundle sent"
        UssdQueueManager.enqueue(host.app, id, listOf("*1#"), 1)
        waitInFlight { host.network.sent.isNotEmpty() }
        // Cancelling while the reply is held back marks the row CANCELLED, yet the dial already in
        // flight still completes, its activation succeeds and nothing is sent twice.
        UssdQueueManager.cancel(host.app, id)
        waitInFlight { queueRow(id)?.status == "CANCELLED" }

        host.awaitUntil { activationStatus(id) == "SUCCESS" }
        assertEquals(1, host.network.sent.size)
    }

    @Test
    fun aRequestCancelledInProgressIsNotRetriedWhenItFails() {
        val id = newActivation()
        UssdQueueManager.enqueue(host.app, id, listOf("*1#"), 1)
        waitInFlight { host.network.sent.isNotEmpty() }
        // Here the dial in flight does not succeed; once currentExecution is null the row is still
        // CANCELLED and only one send was made, so no retry followed.
        UssdQueueManager.cancel(host.app, id)
        waitInFlight { queueRow(id)?.status == "CANCELLED" }

        host.awaitUntil { UssdQueueManager.currentExecution == null }
        assertEquals("CANCELLED", queueRow(id)?.status)
        assertEquals(1, host.network.sent.size)
    }

    @Test
    fun stuckRequestsAreRecoveredAndDialled() {
        host.network.defaultReply = "Bundle sent"
        val first = newActivation("TX00000001")
        // recover takes up a row left in PROCESSING and dials it; the suspend recoverQueue, run
        // here on an IO thread, does the same for a second row.
        insertRow(first, """["*1#"]""", status = "PROCESSING")
        UssdQueueManager.recover(host.app)
        host.awaitUntil { queueRow(first)?.status == "COMPLETED" }

        val second = newActivation("TX00000002")
        insertRow(second, """["*2#"]""", status = "PROCESSING")
        val done = GlobalScope.async(Dispatchers.IO) { recoverQueue(host.app) }
        host.awaitUntil { done.isCompleted && queueRow(second)?.status == "COMPLETED" }
        assertEquals(listOf("*1#", "*2#"), host.network.sent)
    }

    @Test
    fun queueStatusReportsPendingAndProcessing() {
        assertEquals(false, runBlocking { UssdQueueManager.hasWork(host.app) })
        insertRow(newActivation("TX00000001"), """["*1#"]""")
        val busy = newActivation("TX00000002")
        insertRow(busy, """["*2#"]""", status = "PROCESSING")

        val status = runBlocking { UssdQueueManager.getQueueStatus(host.app) }
        // There is one PENDING row and one PROCESSING row: pendingCount counts only the first, and
        // currentActivationId is the processing row's activation.
        assertEquals(mapOf("pendingCount" to 1, "isProcessing" to true, "currentActivationId" to busy), status)
        assertEquals(true, runBlocking { UssdQueueManager.hasWork(host.app) })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun sendUssdResponseReturnsTheReply() {
        host.network.replies["*100#"] = "Your number is 0712345678"
        // sendUssdResponse, given the Host's network, the code and 0L, returns the reply text set
        // for that code.
        val reply = GlobalScope.async(Dispatchers.IO) { sendUssdResponse(host.network, "*100#", 0L) }
        host.awaitUntil { reply.isCompleted }
        assertEquals("Your number is 0712345678", reply.getCompleted())
    }
}
