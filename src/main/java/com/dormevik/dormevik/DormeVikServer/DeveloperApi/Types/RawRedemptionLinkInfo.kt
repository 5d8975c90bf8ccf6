/*
 * Holds the title and message of a redemption link or, when it fails, a code and message in the
 * nested Error; every field is nullable.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class RawRedemptionLinkInfo {
    @Expose
    var title: String?                          = null

    @Expose
    var message: String?                        = null

    @Expose
    var error: Error?                           = null

    class Error {
        @Expose
        var code: String?                       = null

        @Expose
        var message: String?                    = null
    }
}
