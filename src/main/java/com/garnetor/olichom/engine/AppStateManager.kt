/*
 * Keeps one enabled flag in private shared preferences; it reads true until a value is written,
 * and setEnabled saves asynchronously through apply.
 */
package com.garnetor.olichom.engine

import android.content.Context

/** The app's on/off switch: on until something turns it off. */
object AppStateManager {
    private const val PREFS = "bundle_mtaani.state"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
