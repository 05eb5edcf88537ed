package com.garnetor.olichom.engine

/** Tokens bought by a payment of each amount (Ksh) to the app's till. */
object TokenOffers {
    private val OFFERS = mapOf(
        100 to 10,
        200 to 22,
        500 to 60,
        1000 to 130
    )

    /**
     * Only the listed amounts buy tokens; Ksh130, or any other amount, gives 0.
     */
    fun tokensForAmount(amount: Int): Int = OFFERS[amount] ?: 0
}
