/*
 * Models a purchasable fare whose chosen options are stored as type-to-id pairs and resolved
 * against option definitions supplied by the caller. Its nested price holder fills in defaults for
 * a missing raw amount or currency.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

class Fare(val agencyId: String, val agencyName: String, val alertText: String?, val description: String?,
            val discountedPrice: Price?, val fareId: String, val fareName: String,
            val optionDefinitions: Map<String /* option type */, FareOptionDefinition>?,
            val options: Map<String, String>?, val passesCount: Int?, val price: Price, val productType: String,
            val restrictedPurchase: Boolean? = null, val restrictedPurchaseText: String? = null) {
    companion object {
        const val OPTION_FARE = "fare"
        const val OPTION_RIDER = "rider"
        const val OPTION_ZONE = "zone"

        fun fromRaw(original: RawFare, optionDefinitions: Map<String, FareOptionDefinition>?): Fare {
            return Fare(
                    agencyId = original.agencyId!!,
                    agencyName = original.agencyName!!,
                    alertText = original.alertText,
                    description = original.description,
                    discountedPrice = original.discountedPrice?.let { Price.fromRaw(it) },
                    fareId = original.fareId!!,
                    fareName = original.fareName!!,
                    optionDefinitions = optionDefinitions,
                    options = original.options?.map { it.type!! to it.id!! }?.toMap(),
                    passesCount = original.passesCount,
                    price = Price.fromRaw(original.price!!),
                    productType = original.productType!!,
                    restrictedPurchase = original.restrictedPurchase,
                    restrictedPurchaseText = original.restrictedPurchaseText
            )
        }
    }

    /**
     * Resolves an option in two steps: first the fare's chosen id for the type, then that id
     * within the type's definition values. For example, options {zone to z2} looks up
     * optionDefinitions[zone].values[z2].
     */
    fun getOption(optionType: String): FareOptionValue? {
        val optionId = options?.get(optionType) ?: return null
        // Returns null only when the fare has no id for the type. Options with no definitions, or
        // an id missing from the definitions, throw IllegalStateException instead.
        val optionDefinitions = optionDefinitions ?: throw IllegalStateException("fare had options but not definitions")
        return optionDefinitions[optionType]?.values?.get(optionId) ?:
            error("missing definition for option " + optionId + " of type " + optionType)
    }

    class Price(val amount: Int, val currency: String) {
        companion object {
            /**
             * A missing raw amount becomes 0 and a missing currency an empty string, so a price
             * with no amount counts as zero cost in Cart.isZeroCostPurchase.
             */
            fun fromRaw(original: RawFare.Price) =
                Price(
                    amount = original.amount ?: 0,
                    currency = original.currency ?: ""
                )
        }
    }
}
