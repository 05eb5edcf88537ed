/*
 * Asks the network for a SIM's airtime balance with one USSD request and reads the figure from the
 * reply. request turns the callback-based sendUssdRequest into a suspend call, and
 * checkBalanceSilently picks the SIM, bounds the wait and parses the reply. Every failure, thrown
 * or not, ends in null.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Reads a SIM's airtime balance from the network with the balance USSD code. */
object AirtimeBalanceService {
    private const val BALANCE_CODE = "*144#"
    private const val TIMEOUT_MS = 15000L
    /**
     * Takes the first Ksh figure and removes its commas, so a reply containing Ksh1,234.50 gives
     * 1234.5.
     */
    private val AMOUNT = Regex("""Ksh\s?([\d,]+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)

    /** The balance of the SIM in that slot (the default SIM when null), or null on failure or timeout. */
    suspend fun checkBalanceSilently(context: Context, slotIndex: Int?): Double? = try {
        val tm = context.getSystemService(TelephonyManager::class.java)
        // A null slot uses the default SIM; a slot with no active subscription makes sim null, so
        // no request is sent and the result is null.
        val sim = if (slotIndex == null) tm else {
            val subId = context.getSystemService(SubscriptionManager::class.java)
                .getActiveSubscriptionInfoForSimSlotIndex(slotIndex)?.subscriptionId
            subId?.let { tm.createForSubscriptionId(it) }
        }
        val reply = sim?.let { withTimeoutOrNull(TIMEOUT_MS) { request(it) } }
        reply?.let { AMOUNT.find(it)?.groupValues?.get(1)?.replace(",", "")?.toDouble() }
    } catch (e: Exception) {
        ProductionLogger.w("AirtimeBalanceService", e) { "Balance check failed: ${e.message}" }
        null
    }

    private suspend fun request(sim: TelephonyManager): String? = suspendCancellableCoroutine { cont ->
        sim.sendUssdRequest(BALANCE_CODE, object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String, response: CharSequence) {
                // The isActive check drops a reply that arrives after the timeout has already
                // cancelled the wait.
                if (cont.isActive) cont.resume(response.toString())
            }

            override fun onReceiveUssdResponseFailed(telephonyManager: TelephonyManager, request: String, failureCode: Int) {
                if (cont.isActive) cont.resume(null)
            }
        }, Handler(Looper.getMainLooper()))
    }
}
