/*
 * Posts the tokens-loaded notice. The channel is created before every post because posting needs
 * an existing channel on Android 8 and later, and re-creating one with the same id keeps any
 * importance the user has set.
 */
package com.garnetor.olichom.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

object TokenNotificationManager {
    private const val CHANNEL_ID = "bundle_mtaani_tokens"
    private const val NOTIF_ID = 61002

    fun showTokenLoadedNotification(context: Context, loadedAmount: Int, newBalance: Int, forAmount: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Token balance", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle("Tokens loaded")
            .setContentText("$loadedAmount tokens for Ksh$forAmount. Balance: $newBalance")
            .setAutoCancel(true)
            .build()
        // The fixed NOTIF_ID makes each newer notice replace the last one instead of adding
        // another.
        manager.notify(NOTIF_ID, notification)
    }
}
