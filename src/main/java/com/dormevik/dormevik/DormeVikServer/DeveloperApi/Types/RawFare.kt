/*
 * Models one fare exchanged as JSON through Gson, with base and discounted prices held as amount
 * plus currency, and purchase options that optionsMap indexes by type.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class RawFare {

    @Expose
    var agencyId: String?                       = null

    @Expose
    var agencyName: String?                     = null

    @Expose
    var alertText: String?                      = null

    @Expose
    var description: String?                    = null

    @Expose
    var discountedPrice: Price?                 = null

    @Expose
    var fareId: String?                         = null

    @Expose
    var fareName: String?                       = null

    @Expose
    var price: Price?                           = null

    @Expose
    var productType: String?                    = null

    @Expose
    var restrictedPurchase: Boolean?            = null

    @Expose
    var restrictedPurchaseText: String?         = null

    @Expose
    var passesCount: Int?                       = null

    @Expose
    var options: List<FareOption>?              = null

    /**
     * Built on first read and then cached; while options is null it stays null and is retried on
     * each read, and later edits to options are not seen.
     */
    var optionsMap: Map<String, String>? = null
        private set
        get() {
            if (field == null) {
                // Example: options with types x, x and ids a, b give {x: b}, since toMap keeps the
                // last value; a null type or id throws.
                field = options?.map { it.type!! to it.id!! }?.toMap()
            }

            return field
        }

    class FareOption {

        @Expose
        var id: String?             = null

        @Expose
        var type: String?           = null
    }

    class Price {

        @Expose
        var amount: Int?            = null

        @Expose
        var currency: String?       = null
    }
}
