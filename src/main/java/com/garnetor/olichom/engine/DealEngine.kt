package com.garnetor.olichom.engine

/** The bundles on sale; pppp in a USSD path is replaced by the customer's phone. */
object DealEngine {
    /**
     * The paths are tried in order, each later one standing in when an earlier one fails.
     */
    data class Deal(val name: String, val price: Int, val ussdPaths: List<String>)

    private val DEALS = listOf(
        Deal("1GB, 1 hour", 19, listOf("*180*5*2*pppp*5*1#", "*180*5*2*pppp*1*1#")),
        Deal("250MB, 24 hours", 20, listOf("*180*5*2*pppp*5*2#")),
        Deal("1.25GB, till midnight", 50, listOf("*180*5*2*pppp*5*3#", "*180*5*2*pppp*1*3#")),
        Deal("1GB, 24 hours", 99, listOf("*180*5*2*pppp*5*4#"))
    )

    /**
     * Matches only an exact price: Ksh51 finds no deal. Prices are distinct, so the first match is
     * the only one.
     */
    fun matchExact(amount: Int): Deal? = DEALS.firstOrNull { it.price == amount }
}
