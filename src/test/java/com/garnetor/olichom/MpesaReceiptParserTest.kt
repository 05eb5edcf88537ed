/*
 * Checks MpesaReceiptParser on one received-money SMS and one paid-to SMS. Each parser accepts
 * only its own format, and amounts lose their commas and decimals. Only a paid-to SMS naming the
 * app's till passes verifyTillNumber.
 */
package com.garnetor.olichom

import com.garnetor.olichom.engine.MpesaReceiptParser
import com.garnetor.olichom.engine.MpesaReceiptParser.Receipt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MpesaReceiptParserTest {
    private val received = "TLC5CD34EF Confirmed.You have received Ksh1,050.00 from JANE W. WANJIKU 254712345678 on 12/12/26 at 9:20 AM  New M-PESA balance is Ksh950.00."
    private val paid = "TLC6XY12AB Confirmed. Ksh100.00 paid to DATA BUNDLES 5123456. on 12/12/26 at 9:25 AM.New M-PESA balance is Ksh850.00."

    @Test
    fun readsEachFormat() {
        // Ksh1,050.00 yields 1050: the comma is dropped and toInt cuts the decimals.
        assertEquals(Receipt("TLC5CD34EF", 1050, "JANE W. WANJIKU", "254712345678"), MpesaReceiptParser.parse(received))
        // The payee name keeps the till number, and senderPhone is blank because the payer is this
        // phone.
        assertEquals(Receipt("TLC6XY12AB", 100, "DATA BUNDLES 5123456", ""), MpesaReceiptParser.parsePaidTo(paid))
        assertNull(MpesaReceiptParser.parsePaidTo(received))
        assertNull(MpesaReceiptParser.parse(paid))
    }

    @Test
    fun onlyTheAppsOwnTillIsVerified() {
        assertTrue(MpesaReceiptParser.verifyTillNumber(paid))
        // The same SMS with another till number fails, and a received SMS has no paid-to text to
        // check at all.
        assertFalse(MpesaReceiptParser.verifyTillNumber(paid.replace("5123456", "7654321")))
        assertFalse(MpesaReceiptParser.verifyTillNumber(received))
    }

    @Test
    fun otherTextIsNotAReceipt() {
        val text = "Your data bundle of 1GB expires on 12/12/26. Dial *544# to buy more."
        assertNull(MpesaReceiptParser.parse(text))
        assertNull(MpesaReceiptParser.parsePaidTo(text))
        // With the code before Confirmed gone, TX_CODE finds nothing, so even an otherwise
        // well-formed received SMS is refused.
        assertNull(MpesaReceiptParser.parse(received.replace("TLC5CD34EF Confirmed.", "Failed.")))
    }
}
