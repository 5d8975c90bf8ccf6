/*
 * Holds a cart as Gson reads it: a token, the agency, its items, the total price before and after
 * discount, the agency's fares and option types, and alert text and labels. Each RawCartItem pairs
 * a fare and a quantity with the validation and monitoring settings from TicketSettings. Every
 * field is nullable and starts null, so any absent key stays null.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import com.google.gson.annotations.Expose

class RawCart {

    @Expose
    var cartToken: String?                                      = null

    @Expose
    var agencyId: String?                                       = null

    @Expose
    var items: List<RawCartItem>?                               = null

    @Expose
    var totalPrice: RawFare.Price?                              = null

    @Expose
    var discountedTotalPrice: RawFare.Price?                    = null

    @Expose
    var agencyFares: List<RawFare>?                             = null

    @Expose
    var agencyFareOptions: List<RawFareOptionDefinition>?       = null

    @Expose
    var purchaseAlertText: String?                              = null

    @Expose
    var alertLabels: List<String>?                              = null
}

class RawCartItem {

    @Expose
    var fare: RawFare?                                          = null

    @Expose
    var quantity: Int?                                          = null

    @Expose
    var validation: TicketSettings.ValidationConfiguration?     = null

    @Expose
    var monitoring: TicketSettings.MonitoringConfiguration?     = null
}
