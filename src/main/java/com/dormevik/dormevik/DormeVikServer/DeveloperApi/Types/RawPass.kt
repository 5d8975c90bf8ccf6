/*
 * Models one purchased pass exchanged as JSON through Gson: the fare it was bought under, agency
 * and display data, payment references, a status, and the timestamps and time ranges that bound
 * its use. Validation and monitoring settings reuse the nested configuration types of the agency
 * ticket settings.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.Expose
import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import java.util.Date

class RawPass {

    @Expose
    var agencyId: String?                                               = null

    @Expose
    var details: Details?                                               = null

    @Expose
    var displayHtml: String?                                            = null

    @Expose
    var endTimestamp: Date?                                             = null

    /**
     * Carries the full fare record, so its prices and options travel with the pass.
     */
    @Expose
    var fare: RawFare?                                                  = null

    @Expose
    var logoUrl: String?                                                = null

    @Expose
    var monitoring: TicketSettings.MonitoringConfiguration?             = null

    @Expose
    var passBookId: String?                                             = null

    @Expose
    var passId: String?                                                 = null

    @Expose
    var paymentProcessor: String?                                       = null

    @Expose
    var purchaseTimestamp: Date?                                        = null

    @Expose
    var startTimestamp: Date?                                           = null

    @Expose
    var status: PassStatus?                                             = null

    @Expose
    var stripeSource: String?                                           = null

    @Expose
    var ticketExpirationTimestamp: Date?                                = null

    /**
     * Each range carries its own start and end, apart from the pass-level startTimestamp and
     * endTimestamp.
     */
    @Expose
    var validTimeRanges: List<TimeRange>?                               = null

    @Expose
    var validation: TicketSettings.ValidationConfiguration?             = null

    /**
     * Declared inner, so each instance belongs to an enclosing RawPass and cannot be built from
     * Kotlin code without one.
     */
    inner class Details {

        @Expose
        var agencyName: String?                                         = null

        @Expose
        var alertLabel: String?                                         = null

        @Expose
        var alertText: String?                                          = null

        @Expose
        var description: String?                                        = null

        @Expose
        var name: String?                                               = null
    }

    /**
     * Also inner, like Details, so Kotlin code can create it only through a RawPass instance.
     */
    inner class TimeRange {

        @Expose
        var endTimestamp: Date?                                         = null

        @Expose
        var startTimestamp: Date?                                       = null
    }
}
