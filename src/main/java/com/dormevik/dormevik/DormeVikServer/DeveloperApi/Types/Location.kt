/*
 * Nullable coordinates read by Gson, and their checked form. fromRaw throws NullPointerException
 * when either coordinate is missing.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class Location(val lat: Double, val lng: Double) {
    companion object {
        fun fromRaw(original: RawLocation) = Location(lat = original.lat!!, lng = original.lng!!)
    }
}

class RawLocation {

    @Expose
    var lat: Double?            = null

    @Expose
    var lng: Double?            = null
}
