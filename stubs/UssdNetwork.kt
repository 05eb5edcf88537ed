// Stand-in for the mobile network's USSD service, which Robolectric's TelephonyManager does not
// answer. Registered as the TelephonyManager of one subscription, it records each code it is sent
// and answers it on the given handler with the reply set for that code (or the default reply);
// a code with no reply fails through onReceiveUssdResponseFailed.
package com.garnetor.olichom.stubs

import android.content.Context
import android.os.Handler
import android.telephony.TelephonyManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class UssdNetwork(context: Context) : TelephonyManager(context) {
    val replies = mutableMapOf<String, String>()
    var defaultReply: String? = null
    val sent = CopyOnWriteArrayList<String>()

    /**
     * No CALL_PHONE check here; TelephonyManager throws SecurityException without it.
     */
    override fun sendUssdRequest(ussdRequest: String, callback: UssdResponseCallback, handler: Handler) {
        sent.add(ussdRequest)
        val reply = replies[ussdRequest] ?: defaultReply
        handler.post {
            if (reply != null) {
                callback.onReceiveUssdResponse(this, ussdRequest, reply)
            } else {
                callback.onReceiveUssdResponseFailed(this, ussdRequest, USSD_RETURN_FAILURE)
            }
        }
    }

    companion object {
        fun install(context: Context, subId: Int): UssdNetwork {
            val network = UssdNetwork(context)
            shadowOf(context.getSystemService(TelephonyManager::class.java))
                .setTelephonyManagerForSubscriptionId(subId, network)
            return network
        }
    }
}
