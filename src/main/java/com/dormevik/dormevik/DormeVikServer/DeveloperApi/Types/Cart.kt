/*
 * Models a cart and builds it from a raw cart. The raw fare option definitions are converted first
 * into a map keyed by option type, and every cart item and agency fare is then built against that
 * map.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

class Cart(val cartToken: String, val agencyId: String, val items: List<CartItem>,
           val totalPrice: Fare.Price, val discountedTotalPrice: Fare.Price?, val agencyFares: List<Fare>,
           val agencyFareOptions: List<FareOptionDefinition>, val agencyFareOptionsMap: Map<String, FareOptionDefinition>,
           val purchaseAlertText: String?, val alertLabels: List<String>?) {
    companion object {
        fun fromRaw(original: RawCart): Cart {
            // first, parse out the agencyFareOptions so that fares can be constructed on top of the
            // options and definitions
            val agencyFareOptions = original.agencyFareOptions!!.map {
                FareOptionDefinition.fromRaw(it)
            }
            // If two definitions share a type, the later one overwrites the earlier in the map,
            // while the list keeps both.
            val agencyFareOptionsMap = agencyFareOptions.map { it.type to it }.toMap()
            return Cart(
                    cartToken = original.cartToken!!,
                    agencyId = original.agencyId!!,
                    items = original.items!!.map { CartItem.fromRaw(it, agencyFareOptionsMap) },
                    totalPrice = Fare.Price.fromRaw(original.totalPrice!!),
                    discountedTotalPrice = original.discountedTotalPrice?.let { Fare.Price.fromRaw(it) },
                    agencyFares = original.agencyFares!!.map { Fare.fromRaw(it, agencyFareOptionsMap) },
                    agencyFareOptions = agencyFareOptions,
                    agencyFareOptionsMap = agencyFareOptionsMap,
                    purchaseAlertText = original.purchaseAlertText,
                    alertLabels = original.alertLabels
            )
        }
    }
    /**
     * True when either price is zero; for example, a total of 500 with a discounted total of 0
     * counts as a zero-cost purchase.
     */
    val isZeroCostPurchase: Boolean get() = totalPrice.amount == 0 || discountedTotalPrice?.amount == 0
    /**
     * The discounted total is used whenever present, whether or not it is lower than the full
     * total.
     */
    fun getEffectiveUserPrice(): Fare.Price = discountedTotalPrice ?: totalPrice
}
