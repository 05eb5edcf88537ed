/*
 * Runs SmsRecoveryWorker directly over the Host's SMS inbox and USSD network. A paid-to SMS for
 * the app's till credits tokens from TokenOffers once per transaction. A received-money SMS whose
 * amount matches a deal dials that deal's path, with the sender's number in place of pppp, and
 * spends one token. Payments that fit no offer or deal, or that find no tokens, are only logged,
 * and finding no tokens turns the app off.
 */
package com.garnetor.olichom

import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.garnetor.olichom.engine.AppDatabaseHolder
import com.garnetor.olichom.engine.AppStateManager
import com.garnetor.olichom.engine.SmsRecoveryWorker
import com.garnetor.olichom.engine.StatsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsRecoveryWorkerTest : EngineTest() {
    private val till = "TLC6XY12AB Confirmed. Ksh100.00 paid to DATA BUNDLES 5123456. on 12/12/26 at 9:25 AM.New M-PESA balance is Ksh850.00."
    private val customer = "TLC5CD34EF Confirmed.You have received Ksh50.00 from JANE WANJIKU 0712345678 on 12/12/26 at 9:20 AM  New M-PESA balance is Ksh950.00."

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SmsRecoveryWorker>(host.app).build().doWork() }

    private fun balance() = runBlocking { StatsManager.getTokenBalance() }

    private fun giveTokens(n: Int) = runBlocking { StatsManager.applyTokenDelta(host.app, n, "credit", 0, "", "test") }

    @Test
    fun tillPaymentLoadsTokensOncePerTransaction() {
        host.inbox.receive(till)
        runWorker()
        runWorker()

        // Ksh100 to the till buys 10 tokens, and the second run adds nothing for the same
        // transaction code, so only one notice is posted.
        assertEquals(10, balance())
        val manager = host.app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun customerPaymentActivatesTheDealForTheSendersPhone() {
        giveTokens(5)
        // Ksh50 matches the deal priced 50, and this is its first path with the sender's number
        // filled in.
        host.network.replies["*180*5*2*0712345678*5*3#"] = "Your bundle is active"
        host.inbox.receive(customer)
        runWorker()

        host.awaitUntil { queueRow(1)?.status == "COMPLETED" }
        assertEquals("SUCCESS", activationStatus(1))
        assertEquals(listOf("*180*5*2*0712345678*5*3#"), host.network.sent)
        // The 5 given tokens less the one spent on the successful activation.
        assertEquals(4, balance())
        val tx = runBlocking { AppDatabaseHolder.get().transactionDao().getRecent(5) }
        assertEquals(listOf("TLC5CD34EF"), tx.map { it.txCode })
    }

    @Test
    fun tillPaymentsThatLoadNothing() {
        // The two codes differ, so neither SMS is skipped as a repeat. The first names another
        // till, and the second pays Ksh130, which no offer prices; neither credits anything.
        host.inbox.receive(till.replace("5123456", "7654321").replace("TLC6XY12AB", "TLC7XY12AB"))
        host.inbox.receive(till.replace("Ksh100.00", "Ksh130.00"))
        runWorker()

        assertEquals(0, balance())
        assertTrue(logged("RECOVERY_INVALID_AMOUNT"))
    }

    @Test
    fun customerPaymentsThatActivateNothing() {
        // Newest first: the payment with no deal is read before the one that finds no tokens.
        host.inbox.receive(customer.replace("Ksh50.00", "Ksh51.00").replace("TLC5CD34EF", "TLC8CD34EF"))
        host.inbox.receive(customer, date = System.currentTimeMillis() - 60_000)
        runWorker()
        assertTrue(logged("RECOVERY_NO_DEAL"))
        assertTrue(logged("RECOVERY_NO_TOKENS"))
        assertFalse(AppStateManager.isEnabled(host.app))

        // Finding no tokens turned the app off, so this run only logs RECOVERY_DISABLED even
        // though tokens are now there.
        giveTokens(5)
        runWorker()
        assertTrue(logged("RECOVERY_DISABLED"))

        AppStateManager.setEnabled(host.app, true)
        host.network.defaultReply = "ok"
        // Once the app is enabled and every code gets a reply, the Ksh50 payment becomes
        // activation 1 and succeeds. The next run dials nothing more, and the Ksh51 payment never
        // gets an activation row.
        runWorker()
        host.awaitUntil { activationStatus(1) == "SUCCESS" }
        runWorker()
        assertEquals(1, host.network.sent.size)
        assertEquals(null, activationStatus(2))
    }
}
