/*
 * Dials a USSD code as an ordinary call. The code is URI-encoded into a tel: URI so that its #
 * survives. On Android 11 and later the call is pinned to the phone account whose subscription is
 * subId; when none matches, the intent goes out without an account. A result of true means only
 * that the activity was started, and any exception gives false.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

object UssdDialer {
    /** Starts a call intent for the code on the SIM with that subscription; false if it cannot. */
    fun dialViaCallIntent(context: Context, code: String, subId: Int): Boolean = try {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val tm = context.getSystemService(TelephonyManager::class.java)
            context.getSystemService(TelecomManager::class.java).callCapablePhoneAccounts
                .firstOrNull { tm.getSubscriptionId(it) == subId }
                ?.let { intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        ProductionLogger.w("UssdDialer", e) { "Call intent failed: ${e.message}" }
        false
    }
}
