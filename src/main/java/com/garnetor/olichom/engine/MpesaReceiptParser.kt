package com.garnetor.olichom.engine

/** Reads M-PESA confirmation SMS. */
object MpesaReceiptParser {
    /** The app's own till: only payments to it load tokens. */
    private const val TILL_NUMBER = "5123456"

    data class Receipt(val txCode: String, val amount: Int, val senderName: String, val senderPhone: String)

    /**
     * Ten uppercase letters or digits, then Confirmed. Without it neither parser returns a
     * receipt.
     */
    private val TX_CODE = Regex("""\b([A-Z0-9]{10})\s+Confirmed""")
    /**
     * The phone is a run of 9 to 12 digits just before " on "; the name is everything between
     * "from" and it.
     */
    private val RECEIVED = Regex("""You have received Ksh\s?([\d,]+(?:\.\d{1,2})?) from (.+?) (\+?\d{9,12}) on """)
    private val PAID_TO = Regex("""Ksh\s?([\d,]+(?:\.\d{1,2})?) paid to (.+?)\.? on """)

    /** "... Confirmed.You have received KshN from NAME PHONE on ..." */
    fun parse(body: String): Receipt? {
        val txCode = TX_CODE.find(body)?.groupValues?.get(1) ?: return null
        val m = RECEIVED.find(body) ?: return null
        /**
         * Amounts lose their cents: Ksh1,050.99 gives 1050.
         */
        return Receipt(txCode, amountOf(m.groupValues[1]), m.groupValues[2].trim(), m.groupValues[3])
    }

    /** "... Confirmed. KshN paid to PAYEE. on ...": the payer is this phone, so senderPhone is blank. */
    fun parsePaidTo(body: String): Receipt? {
        val txCode = TX_CODE.find(body)?.groupValues?.get(1) ?: return null
        val m = PAID_TO.find(body) ?: return null
        return Receipt(txCode, amountOf(m.groupValues[1]), m.groupValues[2].trim(), "")
    }

    /**
     * True only when the payee of a paid-to message contains the till number. A received message
     * has no payee, so it gives false.
     */
    fun verifyTillNumber(body: String): Boolean =
        PAID_TO.find(body)?.groupValues?.get(2)?.contains(TILL_NUMBER) == true

    private fun amountOf(text: String): Int = text.replace(",", "").toDouble().toInt()
}
