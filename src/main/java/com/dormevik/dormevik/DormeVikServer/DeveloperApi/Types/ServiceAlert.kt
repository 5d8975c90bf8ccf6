/*
 * ServiceAlert is the read form of RawServiceAlert; fromRaw copies the title and description, and
 * either may stay null.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class ServiceAlert(val title: String?, val description: String?) {
    companion object {
        fun fromRaw(original: RawServiceAlert) = ServiceAlert(original.title, original.description)
    }
}

class RawServiceAlert {

    @Expose
    var title: String?          = null

    @Expose
    var description: String?    = null
}
