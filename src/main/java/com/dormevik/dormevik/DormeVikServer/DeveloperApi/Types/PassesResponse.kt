/*
 * Holds the passes, pass books and fare option types that one response returns; each list is null
 * when the key is absent.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

open class PassesResponse {
    @Expose
    var passes: List<RawPass>?                              = null

    @Expose
    var passBooks: List<RawPassBook>?                       = null

    @Expose
    var fareOptions: List<RawFareOptionDefinition>?         = null

    /**
     * A null list gives an empty map, and for a repeated type associateBy keeps the last
     * definition.
     */
    fun getFareOptionsMap(): Map<String, FareOptionDefinition> =
        (fareOptions ?: listOf()).map { FareOptionDefinition.fromRaw(it) }.associateBy { it.type }
}
