/*
 * Holds one fare structure as the server sends it: id, language, update time, metadata, and raw
 * lists of riders, zones, options, option types, passes and fares. fromJSON and toJSON both build
 * their Gson through Utils.generateGson, so a structure written by toJSON is read back by fromJSON
 * with the same settings.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.dormevik.dormevik.AgencyFarestructure.FareStructure;
import com.dormevik.dormevik.Utils.Utils;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class GetFareStructureResponse {
    @Expose
    public String id;
    @Expose
    public String lang;
    @Expose
    public Date updated;
    @Expose
    public FareStructure.Metadata metadata;
    @Expose
    public List<FareStructure.RiderRaw> riders;
    @Expose
    public List<FareStructure.ZoneRaw> zones;
    @Expose
    public List<FareStructure.OptionRaw> options;
    @Expose
    public List<FareStructure.OptionTypeRaw> option_types;
    @Expose
    public List<FareStructure.PassRaw> passes;
    @Expose
    public List<FareStructure.FareRaw> fares;

    public static GetFareStructureResponse fromJSON(String json) {
        return Utils.generateGson().fromJson(json, GetFareStructureResponse.class);
    }

    public String toJSON() {
        return Utils.generateGson().toJson(this);
    }
}
