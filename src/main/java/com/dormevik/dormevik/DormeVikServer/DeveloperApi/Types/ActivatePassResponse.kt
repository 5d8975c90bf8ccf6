/*
 * A passes answer plus the activated pass id, which is null when absent.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class ActivatePassResponse : PassesResponse() {
    @Expose
    var activatedPassId: String?                            = null
}
