/*
 * Keeps one multi-step USSD sequence in private shared preferences. setSequence stores the steps
 * as a JSON array together with the activation id, start time and index. advance bumps the index,
 * clear drops the sequence, and snapshot reads it all back. Every write uses apply, so it is
 * queued asynchronously rather than committed before the call returns.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * UssdSequenceStore
 *
 * Multi-step USSD sequence support.
 *
 * Provides:
 *  - setSequence(ctx, activationId, steps)
 *  - advance(ctx)
 *  - snapshot(ctx): returns current state
 *  - clear(ctx)
 */

object UssdSequenceStore {
    private const val PREF = "bmapp_ussd_sequence"
    private const val KEY_ACTIVE = "active"
    private const val KEY_STEPS = "steps"
    private const val KEY_INDEX = "index"
    private const val KEY_ACTIVATION_ID = "activationId"
    private const val KEY_STARTED_AT = "startedAt"

    data class Snapshot(
        val activationId: Long,
        val steps: List<String>,
        val index: Int,
        val startedAt: Long,
        val isActive: Boolean
    )

    fun setSequence(ctx: Context, activationId: Long, steps: List<String>) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val arr = JSONArray()
        steps.forEach { arr.put(it) }
        /**
         * The index starts at 1, not 0. A new sequence reads 1, then 2 after one advance.
         */
        prefs.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_STEPS, arr.toString())
            .putInt(KEY_INDEX, 1)
            .putLong(KEY_ACTIVATION_ID, activationId)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun advance(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing index counts as 1, so advancing after clear stores 2.
        val idx = prefs.getInt(KEY_INDEX, 1) + 1
        prefs.edit().putInt(KEY_INDEX, idx).apply()
    }

    fun clear(ctx: Context) {
        // The active flag is set to false rather than removed, so snapshot still reads it as
        // inactive.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_STEPS)
            .remove(KEY_INDEX)
            .remove(KEY_ACTIVATION_ID)
            .remove(KEY_STARTED_AT)
            .apply()
    }

    fun snapshot(ctx: Context): Snapshot {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val active = prefs.getBoolean(KEY_ACTIVE, false)
        val activationId = prefs.getLong(KEY_ACTIVATION_ID, -1L)
        val index = prefs.getInt(KEY_INDEX, 1)
        val startedAt = prefs.getLong(KEY_STARTED_AT, 0L)
        val stepsJson = prefs.getString(KEY_STEPS, null)
        val steps = mutableListOf<String>()
        // Malformed JSON leaves the step list empty, which makes the snapshot inactive.
        try {
            if (!stepsJson.isNullOrBlank()) {
                val arr = JSONArray(stepsJson)
                for (i in 0 until arr.length()) {
                    val v = arr.optString(i)
                    // Blank entries are dropped, so the returned list can be shorter than the
                    // stored array, and later steps shift to lower positions.
                    if (!v.isNullOrBlank()) steps.add(v)
                }
            }
        } catch (_: Throwable) { /* ignore malformed */ }
        // The sequence counts as active only if the flag is set, the id is positive and at least
        // one step survives parsing. A stored id of 0 therefore reads as inactive.
        return Snapshot(activationId = activationId, steps = steps, index = index, startedAt = startedAt, isActive = active && activationId > 0 && steps.isNotEmpty())
    }
}
