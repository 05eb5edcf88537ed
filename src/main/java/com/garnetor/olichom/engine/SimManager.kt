/*
 * Keeps the SIM chosen for payments, the SIM chosen for USSD and an SMS mode in a private
 * SharedPreferences file, and reads the active SIMs from SubscriptionManager. ensureDefaults fills
 * both roles with the first active SIM, and the getters treat a missing or non-positive stored ID
 * as null.
 */
package com.garnetor.olichom.engine

import android.content.Context
import android.content.SharedPreferences
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

/**
 * SIM preferences + subscription ID helper.
 */
object SimManager {
    private const val PREFS = "bundle_mtaani.sim"
    private const val KEY_PAYMENT_SUB_ID = "payment_sub_id"
    private const val KEY_USSD_SUB_ID = "ussd_sub_id"
    private const val KEY_MPESA_SMS_MODE = "mpesa_sms_mode"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    private fun getActiveSims(ctx: Context): List<SubscriptionInfo> {
        // If reading the SIM list throws, including a SecurityException when phone-state
        // permission is denied, callers get an empty list instead of a crash.
        return try {
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            sm.activeSubscriptionInfoList ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun getAllActiveSubIds(ctx: Context): List<Int> = getActiveSims(ctx).map { it.subscriptionId }

    fun getPaymentSubId(ctx: Context): Int? {
        val p = prefs(ctx)
        if (!p.contains(KEY_PAYMENT_SUB_ID)) return null
        val id = p.getInt(KEY_PAYMENT_SUB_ID, -1)
        // A stored zero or negative ID, including the -1 fallback, counts as unset and gives null.
        return if (id > 0) id else null
    }

    fun getUssdSubId(ctx: Context): Int? {
        val p = prefs(ctx)
        if (!p.contains(KEY_USSD_SUB_ID)) return null
        val id = p.getInt(KEY_USSD_SUB_ID, -1)
        return if (id > 0) id else null
    }

    /**
     * No check is done here, so an ID of zero or less is stored but later reads back as null.
     */
    fun setSimRoles(ctx: Context, paymentSubId: Int, ussdSubId: Int) {
        prefs(ctx).edit()
            .putInt(KEY_PAYMENT_SUB_ID, paymentSubId)
            .putInt(KEY_USSD_SUB_ID, ussdSubId)
            .apply()
    }

    fun getMpesaSmsMode(ctx: Context): String {
        return prefs(ctx).getString(KEY_MPESA_SMS_MODE, "selected") ?: "selected"
    }

    fun setMpesaSmsMode(ctx: Context, mode: String) {
        // Any value other than "both" becomes "selected", so only those two strings are ever
        // stored.
        val v = if (mode == "both") "both" else "selected"
        prefs(ctx).edit().putString(KEY_MPESA_SMS_MODE, v).apply()
    }

    /** Default roles to first active SIM when unset. */
    fun ensureDefaults(ctx: Context) {
        val p = prefs(ctx)
        // It returns early only when both keys exist. If just one is set, both roles are
        // overwritten with the first SIM's ID.
        if (p.contains(KEY_PAYMENT_SUB_ID) && p.contains(KEY_USSD_SUB_ID)) return
        val sims = getActiveSims(ctx)
        // When no SIM is active, nothing is written and the getters keep returning null.
        if (sims.isEmpty()) return
        val defId = sims.first().subscriptionId
        p.edit()
            .putInt(KEY_PAYMENT_SUB_ID, defId)
            .putInt(KEY_USSD_SUB_ID, defId)
            .apply()
    }

    private fun SubscriptionInfo.toMap(): Map<String, Any> {
        // A name accessor that throws gives "" instead, so every map holds four non-null values.
        val carrier = try {
            carrierName?.toString().orEmpty()
        } catch (_: Throwable) {
            ""
        }
        val label = try {
            displayName?.toString().orEmpty()
        } catch (_: Throwable) {
            ""
        }
        return mapOf(
            "subscriptionId" to subscriptionId,
            "slotIndex" to simSlotIndex,
            "carrierName" to carrier,
            "displayName" to label,
        )
    }

    fun listActiveSims(ctx: Context): List<Map<String, Any>> =
        getActiveSims(ctx).map { it.toMap() }
}
