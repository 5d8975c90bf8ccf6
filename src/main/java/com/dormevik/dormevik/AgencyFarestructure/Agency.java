/*
 * Wraps one transit agency as received from the server. The constructor copies the response fields
 * into typed values and keeps the response itself for toJSON. Fare structures and ticket-setting
 * configurations start empty and are filled by the add methods, each map keyed by the item's ID.
 * The default fare structure is held only as an ID and resolved on demand, first from the local
 * map and then from the app-wide agency store, with a store hit cached back into the map.
 */
package com.dormevik.dormevik.AgencyFarestructure;

import android.content.Context;
import android.location.Location;

import com.dormevik.dormevik.AgencyFarestructure.TicketSettings.Configuration;
import com.dormevik.dormevik.DormeVik;
import com.dormevik.dormevik.DormeVikServer.AgencyResponse;
import com.dormevik.dormevik.Utils.Optional;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class Agency {

    private String ID;
    private String gtfsId;
    private String name;
    private String region;
    private TimeZone timeZone;
    private URL URL;
    private Optional<String> phoneNumber;
    private Locale lang;
    private Optional<Location> geoLocation;
    private Optional<String> logoURL;
    private HashMap<String, FareStructure> fareStructures;
    private Date lastUpdated;
    private String defaultTicketSettings;
    /**
     * Only the ID is held here; the object lives in fareStructures or the agency store and is
     * found through getDefaultFarestructure.
     */
    private String defaultFarestructure;

    /**
     * Keyed by Configuration.id and filled by addTicketSettings, where a later configuration with
     * the same id replaces the earlier one.
     */
    private HashMap<String, Configuration> ticketSettingsConfigurations;

    private AgencyResponse mAgencyResponse;

    public void addFareStructure(FareStructure fs){
        // An existing entry with the same ID is replaced.
        fareStructures.put(fs.getID(), fs);
    }

    public void setDefaultFarestructure(FareStructure fs){
        defaultFarestructure = fs.getID();
        // Also inserted into the map, so the next getDefaultFarestructure call is answered without
        // the store.
        fareStructures.put(fs.getID(), fs);
    }

    public void clearDefaultFarestructure(){
        // Only the map entry is removed and the default ID is kept, so a later
        // getDefaultFarestructure goes back to the agency store.
        fareStructures.remove(defaultFarestructure);
    }

    // Adds the fare structure and makes it the default
    public void addDefaultFarestructure(FareStructure fs){
        addFareStructure(fs);
        setDefaultFarestructure(fs);
    }

    /**
     * Returns null when neither this agency's map nor the agency store has the default ID.
     */
    public FareStructure getDefaultFarestructure(){
        if(fareStructures.containsKey(defaultFarestructure)){
            return fareStructures.get(defaultFarestructure);
        } else {
            //look up from the agency store
            FareStructure fs = DormeVik.getInstance().getAgencyStore().getFareStructure(defaultFarestructure);
            if(fs != null){
                // Caches the store result and sets the default ID to the returned structure's own
                // ID.
                addDefaultFarestructure(fs);
                return fs;
            }
        }

        return null;
    }

    public Configuration getTicketSetting(String ID){
        return ticketSettingsConfigurations.get(ID);
    }

    public void addTicketSettings(TicketSettings settings){
        // Settings without configurations leave the existing map untouched.
        if(settings.configurations == null)
            return;

        for(Configuration config : settings.configurations){
            ticketSettingsConfigurations.put(config.id, config);
        }
    }

    public String getDefaultFarestructureID(){ return defaultFarestructure; }


    public Agency(AgencyResponse agencyResponse, Context context){
        this.mAgencyResponse = agencyResponse;
        this.ID = agencyResponse.id;
        this.gtfsId = agencyResponse.gtfs_id;
        this.name = agencyResponse.name;
        this.region = agencyResponse.region;
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, rather than
        // failing.
        this.timeZone = TimeZone.getTimeZone(agencyResponse.timezone);
        this.lang = new Locale(agencyResponse.lang);
        this.defaultTicketSettings = agencyResponse.default_ticket_settings_id;

        // Without a timestamp, lastUpdated stays null.
        if(agencyResponse.last_updated != null){
            this.lastUpdated = agencyResponse.last_updated;
        }
        //GeoLocation
        if(agencyResponse.geo_location != null){
            // Built from the response coordinates, so no provider name is set.
            Location geoLocation = new Location("");
            geoLocation.setLatitude(agencyResponse.geo_location.lat);
            geoLocation.setLongitude(agencyResponse.geo_location.lng);
            this.geoLocation = new Optional<>(geoLocation);
        }else{
            this.geoLocation = Optional.empty();
        }
        this.logoURL = new Optional<>(agencyResponse.logo_url);
        this.phoneNumber = new Optional<>(agencyResponse.phone_number);
        try {
            this.URL = new URL(agencyResponse.website);
        } catch (MalformedURLException e) {
            // No website, or a malformed one: getURL returns null.
        }
        fareStructures = new HashMap<>();
        this.defaultFarestructure = agencyResponse.default_fare_structure_id;
        ticketSettingsConfigurations = new HashMap<>();
    }

    public static Agency fromJSON(String json, Context context){
        AgencyResponse agencyResponse = AgencyResponse.fromJSON(json);
        return new Agency(agencyResponse, context);
    }

    public String toJSON(){
        // Serializes the retained response, so fare structures and ticket settings added after
        // construction do not appear in the output.
        if(mAgencyResponse != null){
            return mAgencyResponse.toJSON();
        }
        return null;
    }

    public String getID() { return ID; }

    public String getGtfsId() { return gtfsId; }

    public String getName() {
        return name;
    }

    public String getNameAndRegion() {
        if(getRegion() == null)
            return getName();
        // Puts name and region on separate lines, e.g. "Metro" and "North" give "Metro\nNorth".
        return String.format(Locale.getDefault(), "%s\n%s", getName(), getRegion());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public URL getURL() {
        return URL;
    }

    public Optional<String> getPhoneNumber() {
        return phoneNumber;
    }

    public Locale getLang() {
        return lang;
    }

    public Optional<Location> getGeoLocation() {
        return geoLocation;
    }

    public Optional<String> getLogoURL() { return logoURL; }

    /**
     * Returns the internal map itself, so changes made through it alter this agency.
     */
    public HashMap<String, FareStructure> getFareStructures() {
        return fareStructures;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getRegion() {
        return region;
    }

    public String getDefaultTicketSettings() {
        return defaultTicketSettings;
    }

    public boolean hasDefaultTicketSettings(){
        // An ID must be longer than one character to count as present; null or a single character
        // gives false.
        return defaultTicketSettings != null && defaultTicketSettings.length() > 1;
    }

    public HashMap<String, Configuration> getTicketSettingsConfigurations() {
        return ticketSettingsConfigurations;
    }
}
