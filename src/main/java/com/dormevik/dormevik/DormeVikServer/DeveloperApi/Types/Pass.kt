/*
 * A checked pass built from RawPass, whose time tests share one rule: a start counts from its
 * instant, and an end stops just before it. hasValidTicket, isInGrace and isActivatable answer for
 * a given now. getNextValidTimeRangeStart finds the next instant at which activation is allowed.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.dormevik.dormevik.AgencyFarestructure.TicketSettings
import java.util.Date

class Pass(val passId: String, val agencyId: String, val status: PassStatus, val startTimestamp: Date,
           val endTimestamp: Date, val ticketExpirationTimestamp: Date?, val validTimeRanges: List<RawPass.TimeRange>,
           val fare: Fare, val passBook: PassBook?, val logoUrl: String?,
           val ticketConfiguration: TicketSettings.Configuration) {
    companion object {
        /**
         * A missing id, agency, status, start, end or fare throws NullPointerException. An unknown
         * pass book id gives no pass book, and missing time ranges become an empty list.
         */
        fun fromRaw(original: RawPass, passBooks: Map<String, PassBook>, optionDefinitions: Map<String, FareOptionDefinition>): Pass {
            val config = TicketSettings.Configuration()
            config.validation = original.validation
            config.hardware_monitoring = original.monitoring
            return Pass(
                    passId = original.passId!!,
                    agencyId = original.agencyId!!,
                    status = original.status!!,
                    startTimestamp = original.startTimestamp!!,
                    endTimestamp = original.endTimestamp!!,
                    ticketExpirationTimestamp = original.ticketExpirationTimestamp,
                    validTimeRanges = original.validTimeRanges ?: listOf(),
                    fare = Fare.fromRaw(original.fare!!, optionDefinitions),
                    passBook = original.passBookId?.let { passBooks[it] },
                    logoUrl = original.logoUrl,
                    ticketConfiguration = config
            )
        }
    }

    /** The activated ticket runs from the start until its expiration, or the pass's end when it has none. */
    fun hasValidTicket(now: Date): Boolean =
        status == PassStatus.ACTIVE && !now.before(startTimestamp) && now.before(ticketExpirationTimestamp ?: endTimestamp)

    /** Grace lasts from the ticket's expiration to the end of the pass. */
    fun isInGrace(now: Date): Boolean {
        val expiration = ticketExpirationTimestamp ?: return false
        // With start 8:00, expiration 9:00 and end 10:00, 8:30 has a valid ticket, 9:30 is in
        // grace, and 10:00 is neither.
        return status == PassStatus.ACTIVE && !now.before(expiration) && now.before(endTimestamp)
    }

    /**
     * Only time decides here, not status. Now must lie within the pass's span and, when ranges
     * exist, inside at least one of them. A null range bound counts as open.
     */
    fun isActivatable(now: Date): Boolean =
        !now.before(startTimestamp) && now.before(endTimestamp) &&
            (validTimeRanges.isEmpty() || validTimeRanges.any { inRange(it.startTimestamp, it.endTimestamp, now) })

    fun getNextValidTimeRangeStart(now: Date): Date? {
        // A range that opens before the pass starts becomes usable when the pass starts.
        val starts = if (validTimeRanges.isEmpty()) listOf(startTimestamp) else validTimeRanges.mapNotNull { r ->
            maxOf(r.startTimestamp ?: startTimestamp, startTimestamp).takeIf { r.endTimestamp == null || it.before(r.endTimestamp) }
        }
        // Only starts after now and before the pass ends count. For a pass from 8:00 to 18:00 with
        // ranges 6:00 to 9:00 and 12:00 to 13:00, the starts are 8:00 and 12:00. At 10:00 the
        // answer is 12:00, and after 12:00 it is null.
        return starts.filter { it.after(now) && it.before(endTimestamp) }.minOrNull()
    }

    /**
     * A null bound leaves that side open.
     */
    private fun inRange(start: Date?, end: Date?, now: Date) =
        (start == null || !now.before(start)) && (end == null || now.before(end))

    override fun toString(): String = "Pass($passId, $agencyId, ${fare.fareId}, $status, $startTimestamp - $endTimestamp)"
}
