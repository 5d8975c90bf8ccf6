/*
 * Gson target for a fares answer; either list stays null when absent.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class FaresResponse {

    @Expose
    var fareOptions: List<RawFareOptionDefinition>?    = null

    @Expose
    var fares: List<RawFare>?                          = null
}
