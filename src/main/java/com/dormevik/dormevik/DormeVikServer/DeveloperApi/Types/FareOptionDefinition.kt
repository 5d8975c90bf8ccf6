/*
 * Checked form of an option definition, with its values keyed by option id.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

class FareOptionDefinition(val type: String, val values: Map<String /* option id */, FareOptionValue>) {
    companion object {
        fun fromRaw(original: RawFareOptionDefinition): FareOptionDefinition {
            // Any missing field throws NullPointerException. When two values share an id, the
            // later one is kept.
            return FareOptionDefinition(
                    type = original.type!!,
                    values = original.values!!.map { FareOptionValue(it.id!!, it.name!!) }
                            .associateBy { it.id }
            )
        }
    }
}
