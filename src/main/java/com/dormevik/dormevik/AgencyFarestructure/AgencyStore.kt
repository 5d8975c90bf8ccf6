/*
 * Holds agencies in memory under two indexes, by id and by gtfs id, plus fare structures and
 * ticket settings kept per language, all backed by a database handler. Construction reloads
 * everything from that handler. Server responses pass through update and then add, which write to
 * the database, fill both indexes and attach each agency's default ticket settings. The current
 * agency is resolved through a chain of fallbacks that ends at the nearest located agency, and
 * registered observers are told whenever the current id is set. Per-language lookups use the
 * device language first, then "en", then any stored entry.
 */
package com.dormevik.dormevik.AgencyFarestructure

import android.content.Context
import android.location.Location

import com.dormevik.dormevik.AccountConstants.AccountStore
import com.dormevik.dormevik.SQLStorage.AgencyFarestructuresDatabaseHandler
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.AgencyResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Severity

import java.util.Locale

/**
 * Keeps track of agencies, fare-structures and ticket settings of currently known agencies.
 *
 * The currently active Agency is also kept track of.
 * Farestructures are mini-stored.
 */

class AgencyStore(ctx: Context, mAccountStore: AccountStore) {


    var ctx: Context = ctx
    var mAccountStore: AccountStore = mAccountStore
    /**
     * Built from ctx during property initialisation, so it already exists when the init block
     * below calls loadDB.
     */
    var mDatabaseHandler = AgencyFarestructuresDatabaseHandler(this.ctx)


    /**
     * Both maps point to the same Agency objects. The gtfs map can receive a null key when an
     * agency has no gtfs id, but getAgencyByGtfsId never looks up null.
     */
    var agencies: HashMap<String, Agency> = HashMap()
    var agenciesByGtfsId: HashMap<String, Agency> = HashMap()
    var farestructures = FareStructureMiniStore()
    var ticketsettings = TicketSettingsMiniStore()

    /**
     * May hold either an agency id or a gtfs id, because currentAgency tries the value against
     * both indexes.
     */
    var currentAgencyID: String? = null

    /**
     * The id is stored without checking that it resolves to an agency. Every observer is notified
     * synchronously, even when the id has not changed.
     */
    fun setCurrentAgency(agencyID: String?) {
        currentAgencyID = agencyID
        for (o in mAgencyStoreObservers) {
            o.onCurrentAgencyChange()
        }
    }


    private fun currentAgency(): Agency? {
        // The id index is tried first; only if it has no match is the same string tried as a gtfs
        // id.
        return getAgencyByID(currentAgencyID) ?: getAgencyByGtfsId(currentAgencyID)
    }

    /**
     * Choose the current agency.
     *   1. Try currentAgencyID
     *   2. Try the chosenAgencyID in the account
     *   3. Try lastFareIDAgency in the account
     *   4. Try the nearest agency
     * If those fail, returns null.
     *
     * @param currentLocation The current location
     * @return The current agency, null if we can not obtain one.
     */
    fun getCurrentAgencyOrNull(currentLocation: Location?): Agency? {
        var agency: Agency?

        // 1. Try currentAgencyID
        agency = currentAgency()
        if (agency != null) {
            return agency
        }

        // 2. Try the chosenAgencyID in the account
        if (mAccountStore.accountReady()) {
            val account = mAccountStore.account.get()
            // Like currentAgencyID, each account field may hold an agency id or a gtfs id. If the
            // chosen id is present but unknown, lookup falls through to step 3.
            if (account!!.chosenAgencyID.isPresent) {
                val agencyID = account.chosenAgencyID.get()
                agency = getAgencyByID(agencyID)
                if (agency == null) {
                    agency = getAgencyByGtfsId(agencyID)
                }
                if (agency != null) {
                    return agency
                }
            }
            // 3. Try lastFareIDAgency in the account
            if (account.lastFareIDAgency.isPresent) {
                val agencyID = account.lastFareIDAgency.get()
                agency = getAgencyByID(agencyID)
                if (agency == null) {
                    agency = getAgencyByGtfsId(agencyID)
                }
                if (agency != null) {
                    return agency
                }
            }
        }

        // 4. Try the nearest agency
        if (currentLocation != null) {
            agency = nearestAgency(currentLocation)
            if (agency != null) {
                return agency
            }
        }
        return null
    }

    fun nearestAgency(currentLocation: Location?): Agency? {
        if (currentLocation == null) {
            return null
        }

        var nearestAgency: Agency? = null
        // -1f means that no agency has been measured yet. Location.distanceTo returns metres,
        // which are never negative, so the sentinel cannot clash with a real distance.
        var smallestDistance = -1f
        // only agencies with a geolocation are considered
        for (agency in agencies.values) {
            val agencyLocation = agency.geoLocation
            if (agencyLocation.isPresent) {
                val distance = agencyLocation.get().distanceTo(currentLocation)
                // Strict less-than keeps the first of equal distances. For distances 500, 200 and
                // 200 the first 200 m agency met wins, and HashMap iteration order decides which
                // one that is. If no agency has a geolocation, the result is null.
                if (smallestDistance == -1f || distance < smallestDistance) {
                    nearestAgency = agency
                    smallestDistance = distance
                }
            }
        }
        return nearestAgency
    }

    fun addAgencyStoreObserver(o: AgencyStoreObserver) {
        mAgencyStoreObservers.add(o)
    }

    fun removeAgencyStoreObserver(o: AgencyStoreObserver) {
        mAgencyStoreObservers.remove(o)
    }

    interface AgencyStoreObserver {
        /**
         * Fires when the current agency changes.
         */
        fun onCurrentAgencyChange()
    }

    /**
     * A plain list, so adding the same observer twice makes it fire twice, and one remove takes
     * out only one occurrence.
     */
    var mAgencyStoreObservers: MutableList<AgencyStoreObserver> = ArrayList()

    /**
     * Agencies are ordered by their nearness to a given location (currentLocation).
     */
    class AgencyDistanceComparator(private val currentLocation: Location?) : Comparator<Agency> {

        override fun compare(a: Agency, b: Agency): Int {
            if (currentLocation == null) {
                return a.name.compareTo(b.name)
            }
            // a and b both have geolocation
            if (a.geoLocation.isPresent && b.geoLocation.isPresent) {
                val distance_a = a.geoLocation.get().distanceTo(currentLocation)
                val distance_b = b.geoLocation.get().distanceTo(currentLocation)
                if (distance_a != -1f && distance_b != -1f) {
                    return distance_a.compareTo(distance_b)
                }
            }
            // alphabetic order
            return a.name.compareTo(b.name)
        }

    }

    /**
     * Wipes the database and both agency indexes and resets the current id. The in-memory fare
     * structures and ticket settings stay, and observers are not notified.
     */
    fun clear() {
        this.mDatabaseHandler.clear()

        agencies = HashMap()
        agenciesByGtfsId = HashMap()
        currentAgencyID = null
    }

    /**
     * Kotlin runs this block after every property declared above it, so the maps and mini stores
     * that loadDB fills are ready by then.
     */
    init {
        loadDB()
    }

    /**
     * Fare structures and ticket settings load before agencies so that each agency's defaults can
     * be linked. Any exception calls clear(), which empties the database and the agency maps.
     * Whatever already went into the mini stores remains.
     */
    private fun loadDB() {
        // load fare-structures & ticket-settings
        try {

            for (f in this.mDatabaseHandler.allFareStructures) {
                farestructures.put(f)

            }
            for (ts in this.mDatabaseHandler.allTicketSettings) {
                ticketsettings.add(ts)
            }
            val agencies = mDatabaseHandler.allAgencies
            for (agency in agencies) {
                this.agencies[agency.id] = agency
                this.agenciesByGtfsId[agency.gtfsId] = agency

                // Also set associated default fare-structure and ticket-settings for each agency.
                val fid = agency.defaultFarestructureID
                if (farestructures.containsKey(fid)) {
                    agency.defaultFarestructure = farestructures.get(fid)
                }
                // Ids shorter than two characters are treated as having no default ticket
                // settings.
                if (agency.defaultTicketSettings != null && agency.defaultTicketSettings.length > 1) {
                    val tsid = agency.defaultTicketSettings
                    if (ticketsettings.containsKey(tsid)) {
                        val settings = getTicketSettings(tsid)
                        agency.addTicketSettings(settings)
                    }
                }

            }

            // The log lists every loaded agency, not only those missing a gtfs id.
            if (agencies.any { it.gtfsId == null }) {
                val log = agencies.map {"${it.id} = ${it.gtfsId}"}.joinToString()
                DormeVik.getInstance().logDebug(Severity.ERROR, "Loaded agency DB with missing gtfs id(s): $log")
            }


        } catch (e: Exception) {
            clear()
        }

    }

    /**
     * If any stored id is missing from the response, everything is cleared first. For example,
     * stored {A,B} with response {A,C} removes B, and then A and C are inserted fresh. Stored {A}
     * with response {A,B} clears nothing: A is rewritten only if shouldUpdate allows it, and B is
     * inserted. The ctx argument, not the stored field, is passed to each new Agency.
     */
    fun update(agencyResponses: List<AgencyResponse>, ctx: Context) {
        val hadMissingGtfsIds = agencies.values.any {it.gtfsId == null}
        // clear the stored agencies if any of them is missing from the response
        if (agencies.keys.subtract(agencyResponses.map { it.id }).isNotEmpty()) {
            clear()
        }

        for (agencyResponse in agencyResponses) {
            this.add(Agency(agencyResponse, ctx))
        }

        val hasMissingGtfsIds = agencies.values.any {it.gtfsId == null}
        if (hasMissingGtfsIds) {
            val logResponses = agencyResponses.map {"${it.id} = ${it.gtfs_id}"}.joinToString()
            val logAgencies = agencies.values.map {"${it.id} = ${it.gtfsId}"}.joinToString()
            DormeVik.getInstance().logDebug(Severity.ERROR, "Missing gtfs id(s) after update! response: $logResponses; after: $logAgencies")
        } else if (hadMissingGtfsIds) {
            DormeVik.getInstance().logDebug(Severity.DEBUG, "Fixed missing gtfs id(s) during update.")
        }
    }

    /**
     * Checks if the existing agency should be updated with a newer version.
     */
    fun shouldUpdate(old: Agency, agency: Agency): Boolean {
        // Both logo values are read before any timestamp test runs.
        val oldLogo = old.logoURL.get()
        val newLogo = agency.logoURL.get()
        // The result is true when either timestamp is missing, when the new one is strictly later,
        // or when the old agency lacks a gtfs id. Otherwise an update happens only if the logo URL
        // changed.
        return if (old.lastUpdated == null || agency.lastUpdated == null
                || agency.lastUpdated.after(old.lastUpdated)
                || old.gtfsId == null) {
            true
        } else oldLogo != newLogo
    }

    fun add(agency: Agency) {
        val old = agencies[agency.id]
        if (old != null) {
            if (!shouldUpdate(old, agency)) {
                return
            }
        }

        // Known ids go through updateAgency and new ids through addAgency, so a row is never
        // inserted twice.
        if (old != null) {
            // if it already exist we need to override some records => instead of insert we have to use "update".
            mDatabaseHandler.updateAgency(agency)
        }
        else {
            mDatabaseHandler.addAgency(agency)
        }

        if (agency.defaultTicketSettings != null && agency.defaultTicketSettings.length > 1) {
            val tsid = agency.defaultTicketSettings

            // Unlike loadDB, there is no containsKey check here, so the result passed on may be
            // null when those settings are unknown.
            val settings = getTicketSettings(tsid)
            agency.addTicketSettings(settings)
        }
        this.agencies[agency.id] = agency
        this.agenciesByGtfsId[agency.gtfsId] = agency
    }

    fun addFarestructure(f: FareStructure) {
        val fid = f.id
        val lang = f.language

        // The database is written only for a new id and language pair. The in-memory entry is
        // always replaced.
        if (!farestructures.containsKey(fid, lang)) {
            mDatabaseHandler.addFareStructure(f)
        }
        farestructures.put(f)
    }

    /**
     * Always writes through to the database with putFareStructure, even when the id and language
     * pair is already stored.
     */
    fun putFarestructure(f: FareStructure) {
        this.mDatabaseHandler.putFareStructure(f)
        farestructures.put(f)
    }

    fun addTicketSettings(ts: TicketSettings) {
        val tsid = ts.id
        val lang = ts.lang

        // Same rule as addFarestructure: the database receives only new id and language pairs,
        // while memory is always overwritten.
        if (!ticketsettings.containsKey(tsid, lang)) {
            this.mDatabaseHandler.addTicketSettings(ts)
        }
        ticketsettings.add(ts)
    }

    fun getAgencyByID(agencyID: String?): Agency? {
        return if (agencyID == null) {
            null
        } else (if (agencies.containsKey(agencyID)) agencies[agencyID] else null)
    }

    fun getAgencyByGtfsId(gtfsId: String?): Agency? {
        return if (gtfsId == null) null else agenciesByGtfsId[gtfsId]
    }

    val all: List<Agency>
        get() = this.agencies.values.toList()

    fun getFareStructure(fid: String): FareStructure? {
        return farestructures.get(fid)
    }

    fun getTicketSettings(tsid: String): TicketSettings? {
        return ticketsettings.get(tsid)
    }

    fun hasFareStructure(fid: String): Boolean {
        return farestructures.containsKey(fid)
    }

    fun hasAgencies(): Boolean {
        return agencies.size > 0
    }

    /**
     * A two-level map from fare structure id to language to entry. put always adds an entry after
     * creating an inner map, so no inner map is ever empty.
     */
    inner class FareStructureMiniStore {

        // fare structure map: keys: fare structure id (f_id)
        // language map: keys: language
        var farestructures = HashMap<String, HashMap<String, FareStructure>>()

        fun containsKey(f_id: String): Boolean {
            return farestructures.containsKey(f_id)
        }

        fun containsKey(f_id: String, lang: String): Boolean {
            return if (farestructures.containsKey(f_id)) {
                farestructures[f_id]!!.containsKey(lang)
            } else false
        }

        fun put(f: FareStructure) {
            if (!containsKey(f.id)) {
                farestructures[f.id] = HashMap()
            }
            farestructures[f.id]!![f.language] = f
        }

        operator fun get(f_id: String): FareStructure? {
            if (!containsKey(f_id)) {
                return null
            }
            // For example, entries stored in "de" and "fr" with a device language of "sv" match
            // neither the device language nor "en". The result is then whichever entry the inner
            // HashMap yields first. Because the inner map is never empty, next() always has an
            // element.
            return if (farestructures[f_id]!!.containsKey(Locale.getDefault().language)) {
                farestructures[f_id]!![Locale.getDefault().language]
            } else if (farestructures[f_id]!!.containsKey("en")) {
                farestructures[f_id]!!["en"]
            } else {
                farestructures[f_id]!!.values.iterator().next()
            }
        }
    }

    /**
     * Uses the same id-to-language layout and the same device language, "en", then any-entry
     * fallback as FareStructureMiniStore, keyed by the lang of each ticket setting.
     */
    inner class TicketSettingsMiniStore {

        var ticketsettings = HashMap<String, HashMap<String, TicketSettings>>()

        fun containsKey(ts_id: String): Boolean {
            return ticketsettings.containsKey(ts_id)
        }

        fun containsKey(ts_id: String, lang: String): Boolean {
            return if (ticketsettings.containsKey(ts_id)) {
                ticketsettings[ts_id]!!.containsKey(lang)
            } else false
        }

        fun add(ts: TicketSettings) {
            if (!containsKey(ts.id)) {
                ticketsettings[ts.id] = HashMap()
            }
            ticketsettings[ts.id]!!.put(ts.lang, ts)
        }

        operator fun get(ts_id: String): TicketSettings? {
            if (!containsKey(ts_id)) {
                return null
            }
            return if (ticketsettings[ts_id]!!.containsKey(Locale.getDefault().language)) {
                ticketsettings[ts_id]!![Locale.getDefault().language]
            } else if (ticketsettings[ts_id]!!.containsKey("en")) {
                ticketsettings[ts_id]!!["en"]
            } else {
                ticketsettings[ts_id]!!.values.iterator().next()
            }

        }
    }

    companion object {
        private const val TAG = "AgencyStore"
    }
}
