/*
 * Gson target for one agency record, with field names matching the snake_case JSON keys. fromJSON
 * and toJSON both use Utils.generateGson, so a record written by toJSON reads back through
 * fromJSON.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.dormevik.dormevik.Utils.Utils;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class AgencyResponse {
    @Expose
    public String id;
    @Expose
    public String gtfs_id;
    @Expose
    public String name;
    @Expose
    public String region;
    @Expose
    public String timezone;
    @Expose
    public String lang;
    @Expose
    public String default_ticket_settings_id;
    @Expose
    public String default_fare_structure_id;
    @Expose
    public Date last_updated;
    @Expose
    public String logo_url;
    @Expose
    public String phone_number;
    @Expose
    public String website;
    @Expose
    public GeoLocation geo_location;

    /**
     * An absent lat or lng reads as 0.0 because they are primitives. An absent geo_location leaves
     * the whole object null.
     */
    public static class GeoLocation {
        @Expose
        public double lat;
        @Expose
        public double lng;
    }

    public static AgencyResponse fromJSON(String json) {
        return Utils.generateGson().fromJson(json, AgencyResponse.class);
    }

    public String toJSON() {
        return Utils.generateGson().toJson(this);
    }
}
