package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

/**
 * An option type with its values, as the fares, cart and passes responses send it.
 */
class RawFareOptionDefinition {

    @Expose
    var type: String?                           = null

    @Expose
    var values: List<RawFareOptionValue>?       = null
}

class RawFareOptionValue {

    @Expose
    var id: String?             = null

    @Expose
    var name: String?           = null
}
