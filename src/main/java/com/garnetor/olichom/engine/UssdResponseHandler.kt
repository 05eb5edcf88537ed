/*
 * Connects the platform's USSD reply callbacks to a suspended coroutine. A normal reply is
 * recorded as a success for the activation id and resumes the continuation with its text. A
 * failure code, or a reply containing a known failure phrase, resumes it with an exception
 * instead.
 */
package com.garnetor.olichom.engine

import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

@RequiresApi(Build.VERSION_CODES.O)
class UssdResponseHandler(
    private val cont: CancellableContinuation<String>,
    private val activationId: Long
) : TelephonyManager.UssdResponseCallback() {

    override fun onReceiveUssdResponse(
        telephonyManager: TelephonyManager,
        request: String,
        response: CharSequence
    ) {
        val r = response.toString()
        val normalized = r.lowercase()

        // The lowercased copy makes phrase matching case-insensitive, while the raw text is what
        // gets returned or quoted.
        val isError = normalized.contains("ussd failed") ||
                      normalized.contains("transaction failed") ||
                      normalized.contains("insufficient balance")

        if (!isError) {
            StatsManager.markActivationSuccess(activationId)
            // The isActive guard skips resuming a continuation that is already cancelled or
            // completed.
            if (cont.isActive) cont.resume(r)
        } else {
            if (cont.isActive) {
                cont.resumeWithException(RuntimeException("USSD failed: $r"))
            }
        }
    }

    override fun onReceiveUssdResponseFailed(
        telephonyManager: TelephonyManager,
        request: String,
        failureCode: Int
    ) {
        if (cont.isActive) {
            cont.resumeWithException(RuntimeException("USSD failed: $failureCode"))
        }
    }
}
