/*
 * Announces a change to an activation as a broadcast whose extras carry activation_id, status and
 * stage; setPackage confines delivery to receivers in this app's own package.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.content.Intent

/** Tells the app's own components that an activation changed. */
object ActivationBroadcastManager {
    const val ACTION_ACTIVATION_UPDATED = "com.garnetor.olichom.ACTIVATION_UPDATED"

    fun sendActivationUpdatedBroadcast(context: Context, activationId: Long, status: String, stage: String) {
        context.sendBroadcast(
            Intent(ACTION_ACTIVATION_UPDATED)
                .setPackage(context.packageName)
                .putExtra("activation_id", activationId)
                .putExtra("status", status)
                .putExtra("stage", stage)
        )
    }
}
