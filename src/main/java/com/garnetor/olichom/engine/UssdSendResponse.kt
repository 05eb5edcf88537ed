package com.garnetor.olichom.engine

import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi

// Sends the code on the given subscription's TelephonyManager and waits for the reply.
@RequiresApi(Build.VERSION_CODES.O)
suspend fun sendUssdResponse(tmForSub: TelephonyManager?, code: String, activationId: Long): String {
    // A null TelephonyManager throws NullPointerException here, before anything is sent.
    return UssdQueueManager.sendUssdAndWait(tmForSub!!, code, activationId)
}
