package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.dormevik.dormevik.AgencyFarestructure.TicketSettings

class CartItem(val fare: Fare, val quantity: Int, val ticketConfiguration: TicketSettings.Configuration) {
    companion object {
        /**
         * The ticket configuration is built from the item's validation and monitoring settings,
         * so it exists even when the server sends neither.
         */
        fun fromRaw(original: RawCartItem, optionDefinitions: Map<String, FareOptionDefinition>): CartItem {
            val config = TicketSettings.Configuration()
            config.validation = original.validation
            config.hardware_monitoring = original.monitoring
            return CartItem(
                    fare = Fare.fromRaw(original.fare!!, optionDefinitions),
                    quantity = original.quantity ?: 1,
                    ticketConfiguration = config
            )
        }
    }
}
