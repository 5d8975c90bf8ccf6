/*
 * Holds an agency as Gson reads it: id, name, logo link, timezone, region, contact details, a
 * location and its service alerts. Every field is nullable and starts null, so a key missing from
 * the JSON stays null.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose

class RawAgency {

    @Expose
    var agencyId: String?                       = null

    @Expose
    var agencyName: String?                     = null

    @Expose
    var logoUrl: String?                        = null

    @Expose
    var timezone: String?                       = null

    @Expose
    var region: String?                         = null

    @Expose
    var website: String?                        = null

    @Expose
    var phoneNumber: String?                    = null

    @Expose
    var email: String?                          = null

    @Expose
    var location: RawLocation?                  = null

    @Expose
    var serviceAlerts: List<RawServiceAlert>?   = null
}
