/*
 * Describes an agency's ticket settings as parsed from JSON with Gson: a list of configurations
 * plus the language, id and update time they belong to. Each Configuration bundles validation
 * rules and hardware-monitoring rules, and Agency.addTicketSettings indexes configurations by id.
 * Validation nests optional BLE and NFC sections whose group ID strings can be parsed to integers.
 * Monitoring nests a BLE section whose beacon UUID and major lists decide whether monitoring is
 * enabled. Most decisions depend on which nested sections are present and non-empty, so absent
 * JSON objects, left null by parsing, switch features off.
 */
package com.dormevik.dormevik.AgencyFarestructure;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.dormevik.dormevik.PTBLE.ValidationLEDColor;
import com.dormevik.dormevik.R;
import com.dormevik.dormevik.Utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Root object parsed from ticket-settings JSON; its configurations may be null, which
 * Agency.addTicketSettings ignores.
 */
public class TicketSettings {
    private static String TAG = TicketSettings.class.getSimpleName();

    @Expose
    public List<Configuration> configurations;

    @Expose
    public String lang;

    @Expose
    public String id;

    @Expose
    public Date updated;

    /**
     * Parsing follows whatever date and field settings Utils.generateGson configures.
     */
    public static TicketSettings fromJSON(String json) {
        return Utils.generateGson().fromJson(json, TicketSettings.class);
    }

    /**
     * Combines id and language so the same settings in two languages get different keys; id "7"
     * with lang "en" gives "ID:7_LANG:en", and a null part appears as "null".
     */
    public String getComplexID(){
        // unique cross-language ID
        return String.format("ID:%1$s_LANG:%2$s", id, lang);
    }

    public String toJSON() {
        return Utils.generateGson().toJson(this);
    }

    // ####################################################################################
    // ###################################   CONFIGURATIONS ###############################
    // ####################################################################################
    // #############################   below are used in Agency.java #######################
    // ####################################################################################
    public static class Configuration {
        /**
         * True only when an nfc_v2 section exists with at least one group ID; a required flag
         * alone does not count.
         */
        public boolean isNfcV2Configured(){
            return validation != null && validation.nfc_v2 != null && validation.nfc_v2.group_ids != null && validation.nfc_v2.group_ids.size() > 0;
        }

        /**
         * Applies the same test to the ble_v1 section.
         */
        public boolean isBleV1Configured(){
            return validation != null && validation.ble_v1 != null && validation.ble_v1.group_ids != null && validation.ble_v1.group_ids.size() > 0;
        }

        @Expose
        public String id;
        @Expose
        public String template_id;
        @Expose
        public String animation_url;
        @Expose
        public ValidationConfiguration validation;
        @Expose
        public MonitoringConfiguration hardware_monitoring;
    }

    // ####################################################################################
    // ###################################   VALIDATION ###################################
    // ####################################################################################
    public static class ValidationConfiguration {
        @Expose
        public boolean on_phone_beep;

        @Expose
        public String led_light_color;

        /**
         * Written by getLEDColor on each call with a non-empty color; stays unset after a null or
         * empty color.
         */
        private ValidationLEDColor validationColor;
        @Expose
        public int max_validations;

        @Expose
        public String instructions;

        @Expose
        public String notice_fail;

        @Expose
        public int passback_in_seconds;

        /**
         * Any entry in this list makes expiredValidationAllowed return false.
         */
        @Expose
        public List<String> require_one_of;

        /**
         * Allowed only when neither BLE nor NFC v2 validation is marked required and
         * require_one_of is null or empty; nfc_v1 is not consulted.
         */
        public boolean expiredValidationAllowed(){
            if(ble_v1 != null && ble_v1.required){
                return false;
            }

            if(nfc_v2 != null && nfc_v2.required){
                return false;
            }

            if(require_one_of != null && require_one_of.size() > 0){
                return false;
            }

            return true;
        }


        @Expose
        public boolean track_validation_time;
        @Expose
        public BLEValidationConfiguration ble_v1;
        @Expose
        public NFCConfiguration nfc_v1;
        @Expose
        public NFCConfiguration nfc_v2;
        @Expose
        public SoundConfiguration beep_configuration;

        /**
         * Matching ignores case, so "Green" maps to GREEN; null, empty or unrecognised values give
         * NONE and log an error.
         */
        public ValidationLEDColor getLEDColor(){
            if(led_light_color == null || led_light_color.equals("")){
                Log.e(TAG, "LED light color was NOT specified");
                return ValidationLEDColor.NONE;
            }
            switch(led_light_color.toLowerCase()){
                case "red":
                    validationColor = ValidationLEDColor.RED;
                    break;
                case "green":
                    validationColor = ValidationLEDColor.GREEN;
                    break;
                case "blue":
                    validationColor = ValidationLEDColor.BLUE;
                    break;
                case "yellow":
                    validationColor = ValidationLEDColor.YELLOW;
                    break;
                case "cyan":
                    validationColor = ValidationLEDColor.CYAN;
                    break;
                case "purple":
                    validationColor = ValidationLEDColor.PURPLE;
                    break;
                case "white":
                    validationColor = ValidationLEDColor.WHITE;
                    break;
                default:
                    Log.e(TAG, String.format("LED light color was unknown: [%s]", led_light_color.toLowerCase()));
                    validationColor = ValidationLEDColor.NONE;
                    break;
             }

            return validationColor;
        }

        /**
         * Returns an Android color resource ID, not a color value, for the same names as
         * getLEDColor. Missing or unknown colors fall back to white, and yellow maps to the accent
         * color.
         */
        public int getScreenColor(){
            if(led_light_color == null || led_light_color.equals("")){
                Log.e(TAG, "LED light color was NOT specified");
                return R.color.md_white_1000;
            }
            switch(led_light_color.toLowerCase()){

                case "red":
                    return R.color.colorAlert;
                case "green":
                    return R.color.colorGreen;
                case "blue":
                    return R.color.md_blue_800;
                case "yellow":
                    return R.color.colorAccent;
                case "cyan":
                    return R.color.md_cyan_500;
                case "purple":
                    return R.color.md_purple_800;
                case "white":
                    return R.color.md_white_1000;
                default:
                    Log.e(TAG, String.format("LED light color was unknown: [%s]", led_light_color.toLowerCase()));
                    return R.color.md_white_1000;
            }
        }

        /**
         * Without a ble_v1 section the threshold is -100 dBm, a very weak signal level.
         */
        public int getRSSIThresholdForceValidation(){
            if(ble_v1 != null)
                return ble_v1.rssi_force_validation;
            return -100;
        }

        /**
         * Uses the same -100 fallback as the force threshold when ble_v1 is absent.
         */
        public int getRSSIThresholdAllowValidation(){
            if(ble_v1 != null)
                return ble_v1.rssi_allow_validation;
            return -100;
        }
    }

    // ####################################################################################
    // ###################################   BLE CONFIGURATION #############################
    // ####################################################################################
    public static class BLEValidationConfiguration {
        @Expose
        public boolean required;

        @Expose
        public int retry_number;

        @Expose
        public List<String> group_ids;
        // group_ids parsed to integers, cached after first use
        private List<Integer> intGroupIDs;

        /**
         * Parses group_ids with Integer.decode, which reads hex and octal prefixes: "0x1F" gives
         * 31 and "010" gives 8, while a non-numeric entry throws NumberFormatException. The list
         * is cached on the first call, so later edits to group_ids are not reflected.
         */
        public List<Integer> getAgencies(){
            if(intGroupIDs != null)
                return intGroupIDs;

            List<Integer> groupIds = new ArrayList<>();
            for(String s : group_ids){
                groupIds.add(Integer.decode(s));
            }

            intGroupIDs = groupIds;
            return intGroupIDs;
        }

        @Expose
        public String notice_use;
        @Expose
        public String notice_purchase;
        @Expose
        public int rssi_allow_validation;
        @Expose
        public int rssi_force_validation;
    }

    // ####################################################################################
    // ###################################   BLE MONITORING CONFIGURATION #################
    // ####################################################################################
    public static class BLEMonitoringConfiguration {
        @Expose
        public boolean required;
        @Expose
        public BeaconConfiguration config;

        @Expose
        public String notice_use;
        @Expose
        public String notice_purchase;

        /**
         * True only when a beacon config is present and enabled.
         */
        public Boolean enabled(){
            return config != null && config.enabled();
        }
    }

    // ####################################################################################
    // ###################################   BEACON CONFIGURATION #########################
    // ####################################################################################
    public static class BeaconConfiguration{
        @Expose
        public List<String> uuid;
        @Expose
        public List<String> major;

        /**
         * Needs at least one UUID and at least one major value; if either list is null or empty,
         * beacon monitoring is disabled.
         */
        public Boolean enabled(){
            return uuid != null && uuid.size() > 0 && major != null && major.size() > 0;
        }
    }

    // ####################################################################################
    // ###################################   BEEP CONFIGURATION #########################
    // ####################################################################################
    public static class SoundConfiguration{
        /**
         * These fields are package-private, so they are read through the getters below.
         */
        @Expose
        int freq_hz;
        @Expose
        int duration_ms;

        @Expose
        int chord_ratio;

        public int getFreq_hz(){
            return freq_hz;
        }
        public int getDuration_ms(){
            return duration_ms;
        }
        public int getChord_ratio(){
            return chord_ratio;
        }
    }

    // ####################################################################################
    // ###################################   NFC CONFIGURATION #############################
    // ####################################################################################
    public static class NFCConfiguration{
        @Expose
        public boolean required;
        @Expose
        public int retry_number;

        @Expose
        public List<String> group_ids;
        /**
         * Compares each group ID string exactly with the given agency ID, with no numeric parsing,
         * so "010" does not match "8".
         */
        public Boolean subscibesNFC(String agencyID){
            for (String id: group_ids){
                if(id.equals(agencyID)){
                    return true;
                }
            }
            return false;
        }

        // group_ids parsed to integers, cached after first use
        private List<Integer> intGroupIDs;

        /**
         * Uses the same decode-and-cache parsing as the BLE getAgencies, whereas subscibesNFC
         * compares the raw strings.
         */
        public List<Integer> getAgencies(){
            if(intGroupIDs != null)
                return intGroupIDs;

            List<Integer> groupIds = new ArrayList<>();
            for(String s : group_ids){
                groupIds.add(Integer.decode(s));
            }

            intGroupIDs = groupIds;
            return intGroupIDs;
        }

        @Expose
        public String notice_use;
        @Expose
        public String notice_purchase;
    }

    /**
     * Holds the hardware monitoring rules of a Configuration; only the BLE section influences
     * enabled().
     */
    public static class MonitoringConfiguration{
        @Expose
        public String notice_fail;
        @Expose
        public List<String> require_one_of;
        @Expose
        public BLEMonitoringConfiguration ble_v1;

        /**
         * Enabled only through the chain of ble_v1, its beacon config, and non-empty uuid and
         * major lists.
         */
        public Boolean enabled(){
            return ble_v1 != null && ble_v1.enabled();
        }
    }

}
