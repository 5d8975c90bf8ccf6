/*
 * Checks the pass time rules and the pass store's grouping. Each test writes pass JSON with
 * passJson and parses it with APIResource.GSON into a PassesResponse. It loads that response into
 * a PassStore, then asks a single Pass or the store's snapshot about fixed instants. Times are
 * whole minutes after a fixed base t0, so each boundary is checked one millisecond on either side.
 * The store tests also cover how inactive passes group, how active ones are numbered and when the
 * passes state string is empty.
 */
package com.dormevik.dormevik

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse
import com.dormevik.dormevik.PassTicket.PassOrPassGroup
import com.dormevik.dormevik.PassTicket.PassStore
import com.stripe.net.APIResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PassRulesTest {
    /**
     * Fixed base instant in epoch milliseconds, so the time-rule tests do not depend on the clock.
     * min is one minute in milliseconds.
     */
    private val t0 = 1_800_000_000_000L
    private val min = 60_000L

    /**
     * Returns a quoted UTC timestamp with milliseconds, ready to paste into JSON, or the bare JSON
     * literal null when no time is given.
     */
    private fun iso(ms: Long?) = ms?.let {
        "\"" + SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it)) + "\""
    } ?: "null"

    /**
     * Builds one pass in the developer API's JSON shape, with a fixed agency and price and the
     * fare id also used as the fare name. A null book prints as JSON null, because a Kotlin string
     * template writes null for a null value. Each range pair becomes one valid_time_ranges entry.
     */
    private fun passJson(id: String, status: String, start: Long, end: Long, expiry: Long? = null, ranges: List<Pair<Long, Long>> = listOf(),
                         fare: String = "nl-single", book: String? = null) = """{"pass_id":"$id","agency_id":"northline","status":"$status",
        "start_timestamp":${iso(start)},"end_timestamp":${iso(end)},"ticket_expiration_timestamp":${iso(expiry)},
        "pass_book_id":${book?.let { "\"$it\"" }},"valid_time_ranges":[${ranges.joinToString { """{"start_timestamp":${iso(it.first)},"end_timestamp":${iso(it.second)}}""" }}],
        "fare":{"agency_id":"northline","agency_name":"Northline","fare_id":"$fare","fare_name":"$fare","price":{"amount":250,"currency":"usd"},"product_type":"pass"}}"""

    /** Sets the passes into a pass store from a response parsed as the developer API parses it. */
    private fun store(vararg passes: String, state: String? = null) = PassStore(RuntimeEnvironment.getApplication()).apply {
        // Every store gets one pass book, pb1, with 3 unactivated passes left, so test passes
        // whose pass_book_id is pb1 link to it. The grouping test checks this through the count 3.
        val books = """[{"pass_book_id":"pb1","unactivated_remaining_count":3,"fare":{"agency_id":"northline","agency_name":"Northline","fare_id":"nl-ten","fare_name":"nl-ten","price":{"amount":2000,"currency":"usd"},"product_type":"pass_book","passes_count":10}}]"""
        // joinToString's default comma separator turns the pass strings into a valid JSON array.
        val r = APIResource.GSON.fromJson("""{"passes":[${passes.joinToString()}],"pass_books":$books}""", PassesResponse::class.java)
        set(r.passes, r.passBooks, r.getFareOptionsMap(), state)
    }

    /**
     * Returns the one pass of a one-pass store: the first active pass if there is one, else the
     * first pass of the first inactive entry. first() throws if the store kept neither.
     */
    private fun pass(json: String): Pass = store(json).passStateSnapshot.let { it.active.firstOrNull() ?: it.inactive.first().passes.first() }
    private fun at(ms: Long) = Date(ms)

    @Test
    fun ticketIsValidUntilItsExpiryThenInGraceUntilTheEnd() {
        // The window runs from t0 to t0+95 min and the ticket expires at t0+90 min. The ticket is
        // valid from t0 up to, but not including, minute 90. Grace runs from minute 90 up to, but
        // not including, minute 95.
        val p = pass(passJson("a", "active", t0, t0 + 95 * min, t0 + 90 * min))
        assertFalse(p.hasValidTicket(at(t0 - 1)))
        assertTrue(p.hasValidTicket(at(t0)) && p.hasValidTicket(at(t0 + 90 * min - 1)))
        assertFalse(p.hasValidTicket(at(t0 + 90 * min)))
        assertFalse(p.isInGrace(at(t0 + 10 * min)))
        assertTrue(p.isInGrace(at(t0 + 90 * min)) && p.isInGrace(at(t0 + 95 * min - 1)))
        assertFalse(p.isInGrace(at(t0 + 95 * min)))
        // Without an expiry the ticket stays valid up to the window's end and there is no grace,
        // checked at minute 94.
        val noExpiry = pass(passJson("b", "active", t0, t0 + 95 * min))
        assertTrue(noExpiry.hasValidTicket(at(t0 + 94 * min)))
        assertFalse(noExpiry.isInGrace(at(t0 + 94 * min)))
    }

    @Test
    fun passIsActivatableOnlyInsideItsWindowAndValidRangesAndTellsTheNextStart() {
        // A 60-minute window with valid ranges at minutes 10–20 and 40–50. Activation is allowed
        // only inside a range. The next start is that of the next range: 10 when asked at minute
        // 5, 40 at minute 30, and null at minute 55, after the last range.
        val p = pass(passJson("a", "unactivated", t0, t0 + 60 * min, ranges = listOf(t0 + 10 * min to t0 + 20 * min, t0 + 40 * min to t0 + 50 * min)))
        assertFalse(p.isActivatable(at(t0 + 5 * min)))
        assertTrue(p.isActivatable(at(t0 + 15 * min)))
        assertFalse(p.isActivatable(at(t0 + 30 * min)))
        assertTrue(p.isActivatable(at(t0 + 45 * min)))
        assertFalse(p.isActivatable(at(t0 + 55 * min)))
        assertEquals(at(t0 + 10 * min), p.getNextValidTimeRangeStart(at(t0 + 5 * min)))
        assertEquals(at(t0 + 40 * min), p.getNextValidTimeRangeStart(at(t0 + 30 * min)))
        assertNull(p.getNextValidTimeRangeStart(at(t0 + 55 * min)))
        // With no ranges the whole window counts. The pass can be activated from t0 inclusive up
        // to its end exclusive, and before t0 the next start is t0 itself.
        val later = pass(passJson("b", "unactivated", t0, t0 + 60 * min))
        assertFalse(later.isActivatable(at(t0 - 1)))
        assertTrue(later.isActivatable(at(t0)))
        assertEquals(at(t0), later.getNextValidTimeRangeStart(at(t0 - 1)))
        assertFalse(later.isActivatable(at(t0 + 60 * min)))
        // This range opens 30 minutes before the window. Asked at t0-10 min, the next start is the
        // window's start t0, not the range's own start, which lies earlier.
        val rangeOpenBeforeStart = pass(passJson("c", "unactivated", t0, t0 + 60 * min, ranges = listOf(t0 - 30 * min to t0 + 20 * min)))
        assertEquals(at(t0), rangeOpenBeforeStart.getNextValidTimeRangeStart(at(t0 - 10 * min)))
    }

    @Test
    fun equivalentInactivePassesAreGroupedAndActiveOnesNumbered() {
        val now = System.currentTimeMillis()
        val s = store(
            passJson("b1", "unactivated", now, now + 90 * min, fare = "nl-ten", book = "pb1"),
            passJson("b2", "unactivated", now, now + 90 * min, fare = "nl-ten", book = "pb1"),
            passJson("b3", "unactivated", now, now + 90 * min, fare = "nl-ten", book = "pb1"),
            passJson("s1", "unactivated", now, now + 90 * min),
            passJson("s2", "unactivated", now + 60 * min, now + 150 * min),
            passJson("d1", "active", now, now + 30 * min, fare = "nl-day"),
            passJson("d2", "active", now, now + 30 * min, fare = "nl-day"),
            passJson("d0", "expired", now - 90 * min, now - 60 * min, fare = "nl-day"),
            state = "ps_7").passStateSnapshot
        // The state string given to set comes back unchanged as passesState.
        assertEquals("ps_7", s.passesState)
        val groups = s.inactive.map { it.passes.map { p -> p.passId } }
        // The three pass-book passes share fare and times and fold into one group. s1 and s2 share
        // the default fare but start at different times, so each stays alone. The expired d0
        // appears in neither the inactive nor the active list.
        assertEquals(listOf(listOf("b1", "b2", "b3"), listOf("s1"), listOf("s2")), groups)
        // An entry with several passes is a PassGroup and a lone pass is a SinglePass.
        assertTrue(s.inactive[0] is PassOrPassGroup.PassGroup && s.inactive[1] is PassOrPassGroup.SinglePass)
        // The group's someInactivePass links to pass book pb1 from the store helper, whose
        // remaining count is 3.
        assertEquals(3, s.inactive[0].someInactivePass!!.passBook!!.unactivatedRemainingCount)
        assertEquals(listOf("d1", "d2"), s.active.map { it.passId })
        // getActive also finds a pass that is not in the active list, here the expired d0.
        assertEquals("d0", s.getActive("d0")!!.passId)
        val d2 = s.active[1]
        // d2 is numbered 2 of 2 among the two active nl-day passes.
        assertEquals(2 to 2, s.getPassNumbers(d2).let { it.first to it.second })
        // For nl-day the lookup returns the active d1. For nl-single, where no pass is active, it
        // returns the unactivated s1.
        assertEquals("d1", s.findActiveOrActivatablePass("northline", "nl-day")!!.passId)
        assertEquals("s1", s.findActiveOrActivatablePass("northline", "nl-single")!!.passId)
    }

    @Test
    fun passesStateIsEmptyUntilTheServersStateHasLoaded() {
        // A new store has an empty passesState.
        val s = PassStore(RuntimeEnvironment.getApplication())
        assertEquals("", s.passStateSnapshot.passesState)
        // store() passes a null state by default, which also yields an empty string.
        assertEquals("", store(passJson("a", "active", t0, t0 + min)).passStateSnapshot.passesState)
        s.set(listOf(), listOf(), mapOf(), "ps_1")
        // clear drops the state ps_1 that was just set, so passesState is empty again.
        s.clear()
        assertEquals("", s.passStateSnapshot.passesState)
    }
}
