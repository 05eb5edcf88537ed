/*
 * Checks SimManager against Robolectric's shadow SubscriptionManager. Active SIMs are listed by
 * subscription id and described as maps, and the payment and USSD roles are stored and read back.
 * The M-PESA SMS mode is case-sensitive, and ensureDefaults fills only unset roles from the first
 * SIM.
 */
package com.garnetor.olichom

import android.telephony.SubscriptionManager
import com.garnetor.olichom.engine.SimManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))

    /**
     * Builds one active subscription per id in slot order: ids 4 and 9 give slot 0 with id 4 named
     * SIM 1, and slot 1 with id 9 named SIM 2.
     */
    private fun insertSims(vararg ids: Int) = subscriptions.setActiveSubscriptionInfos(
        *ids.mapIndexed { slot, id ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setCarrierName("Safaricom").setDisplayName("SIM ${slot + 1}").buildSubscriptionInfo()
        }.toTypedArray()
    )

    @Test
    fun rolesAndModeAreSetAndReadBack() {
        insertSims(4, 9)
        assertEquals(listOf(4, 9), SimManager.getAllActiveSubIds(app))
        assertEquals(
            mapOf("subscriptionId" to 9, "slotIndex" to 1, "carrierName" to "Safaricom", "displayName" to "SIM 2"),
            SimManager.listActiveSims(app)[1]
        )

        SimManager.setSimRoles(app, 4, 9)
        assertEquals(4, SimManager.getPaymentSubId(app))
        assertEquals(9, SimManager.getUssdSubId(app))

        // Before any set the mode reads selected; after setting "Both" it reads selected again, so
        // the case of the value matters.
        assertEquals("selected", SimManager.getMpesaSmsMode(app))
        SimManager.setMpesaSmsMode(app, "both")
        assertEquals("both", SimManager.getMpesaSmsMode(app))
        SimManager.setMpesaSmsMode(app, "Both")
        assertEquals("selected", SimManager.getMpesaSmsMode(app))
    }

    @Test
    fun unreadableSimsAndUnsetRoles() {
        insertSims(4)
        // Without READ_PHONE_STATE the SIM list is empty, and ensureDefaults has no SIM to assign,
        // so the payment role stays null.
        subscriptions.setReadPhoneStatePermission(false)
        assertEquals(emptyList<Map<String, Any>>(), SimManager.listActiveSims(app))
        SimManager.ensureDefaults(app)
        assertNull(SimManager.getPaymentSubId(app))

        // Roles given as 0 and -1 both read back as null.
        SimManager.setSimRoles(app, 0, -1)
        assertNull(SimManager.getPaymentSubId(app))
        assertNull(SimManager.getUssdSubId(app))
    }

    @Test
    fun defaultsFillOnlyUnsetRolesFromTheFirstSim() {
        insertSims(4, 9)
        SimManager.ensureDefaults(app)
        assertEquals(4, SimManager.getPaymentSubId(app))
        assertEquals(4, SimManager.getUssdSubId(app))

        // With both roles already set, ensureDefaults keeps them instead of resetting them to the
        // first SIM.
        SimManager.setSimRoles(app, 9, 9)
        SimManager.ensureDefaults(app)
        assertEquals(9, SimManager.getPaymentSubId(app))
    }
}
