/*
 * Models a fare catalogue of riders, zones, passes, options grouped by option type, and fares that
 * link them to a price, and answers lookups over it. Data arrives as a GetFareStructureResponse
 * whose lists hold the *Raw classes; each raw object's convert wraps its fields in Optional, and
 * the constructor files every result into an ID-keyed HashMap plus, for most kinds, a list of IDs
 * in display order. buildCompleteFare joins one fare with its zone, rider, pass and options into a
 * CompleteFare, while getFare and getMatchingFares filter fares by rider, pass, zone and option
 * IDs. A CompleteFare can be written to and rebuilt from a short JSON form, and Price with
 * Discount handles discounted amounts and currency formatting.
 */
package com.dormevik.dormevik.AgencyFarestructure;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.dormevik.dormevik.R;
import com.dormevik.dormevik.DormeVik;
import com.dormevik.dormevik.DormeVikServer.GetFareStructureResponse;
import com.dormevik.dormevik.Utils.JSONLoader;
import com.dormevik.dormevik.Utils.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most nested classes are inner (non-static) classes, so creating one needs an enclosing
 * FareStructure instance; Price and Discount are static and can be built on their own.
 */
public class FareStructure {

    /**
     * A colour and text pair carried in a fare's header list; nothing in this class interprets the
     * colour string.
     */
    public class Header {
        @Expose
        public String color;

        @Expose
        public String text;

        public Header(String color, String text) {
            this.color = color;
            this.text = text;
        }
    }

    /**
     * Each unit may be missing independently; convert wraps every unit on its own and does not
     * combine them, so 90 seconds and 1 day stay two separate parts.
     */
    public class DurationRaw {
        @Expose
        public Integer seconds;

        @Expose
        public Integer days;

        @Expose
        public Integer months;

        @Expose
        public Integer years;

        public Duration convert() {
            return new Duration(new Optional<>(seconds),
                                new Optional<>(days),
                                new Optional<>(months),
                                new Optional<>(years));
        }
    }

    /**
     * The four parts are kept apart with no normalisation, so a reader must combine seconds, days,
     * months and years itself.
     */
    public class Duration {
        private Optional<Integer> seconds;
        private Optional<Integer> days;
        private Optional<Integer> months;
        private Optional<Integer> years;

        public Duration(Optional<Integer> seconds, Optional<Integer> days, Optional<Integer> months, Optional<Integer> years) {
            this.seconds = seconds;
            this.days = days;
            this.months = months;
            this.years = years;
        }

        public Optional<Integer> getSeconds() { return seconds; }
        public Optional<Integer> getDays() { return days; }
        public Optional<Integer> getMonths() { return months; }
        public Optional<Integer> getYears() { return years; }

    }

    /**
     * The start and end dates are optional, but convert calls duration.convert, so a span read
     * without a duration cannot be converted.
     */
    public class SpanRaw {
        @Expose
        public Date start;

        @Expose
        public Date end;

        @Expose
        public DurationRaw duration;

        @Expose
        public String base;

        public Span convert() {
            // fromString returns NONE for a missing or unknown base, so the converted Span never
            // holds a null base.
            Base b = Base.fromString(base);

            return new Span(duration.convert(), b,
                            new Optional<>(start),
                            new Optional<>(end));
        }
    }

    public class Span {
        private Duration duration;
        private Base base;
        private Optional<Date> start;
        private Optional<Date> end;

        public Span(Duration duration, Base base, Optional<Date> start, Optional<Date> end) {
            this.duration = duration;
            this.base = base;
            this.start = start;
            this.end = end;
        }

        public Duration getDuration() { return duration; }
        public Base getBase() { return base; }
        public Optional<Date> getStart() { return start; }
        public Optional<Date> getEnd() { return end; }

        /**
         * Both fields are set for any Span made by SpanRaw.convert, since that path always builds
         * a Duration and fromString never returns null.
         */
        public boolean hasDuration() {
            return (duration != null && base != null);
        }
    }

    /**
     * Each constant keeps the lower-case key that fromString matches against the source text.
     */
    public enum Base {
        NONE("none"),
        MINUTE("minute"),
        HOUR("hour"),
        DAY("day"),
        MONTH("month"),
        YEAR("year"),
        FIXED("fixed"),
        ABSOLUTE("absolute");

        private String text;

        Base(String text) {
            this.text = text;
        }

        /**
         * Matching ignores case, so "Hour" gives HOUR, while null or an unlisted key such as
         * "weekly" falls through to NONE.
         */
        public static Base fromString(String text) {
            if (text != null) {
                for (Base b : Base.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return NONE;
        }
    }

    /**
     * convert calls convert on both transfer_time and span, so a pass read without either of them
     * cannot be converted; is_default and quantity are passed on as read.
     */
    public class PassRaw {
        @Expose
        private String id;

        @Expose
        private String name;

        @Expose
        private String name_official;

        @Expose
        private Boolean is_default;

        @Expose
        private Integer quantity;

        @Expose
        private DurationRaw transfer_time;

        @Expose
        private String description;

        @Expose
        private SpanRaw span;

        public Pass convert() {
            return new Pass(id, name, name_official, is_default,
                            transfer_time.convert(),
                            new Optional<>(description),
                            new Optional<>(span.convert()), new Optional<>(quantity));
        }
    }

    /**
     * The transfer time and span come straight from the raw pass; quantity and span are what
     * CompleteFare.getType uses to classify the pass.
     */
    public class Pass {
        private String ID;
        private String name;
        private String nameOfficial;
        private Boolean isDefault;
        private Optional<String> description;
        private Optional<Span> span;
        private Duration transferTime;
        private Optional<Integer> quantity;

        public Pass(String ID, String name, String nameOfficial, Boolean isDefault, Duration transferTime, Optional<String> description,
                    Optional<Span> span, Optional<Integer> quantity) {
            this.ID = ID;
            this.name = name;
            this.nameOfficial = nameOfficial;
            this.isDefault = isDefault;
            this.description = description;
            this.span = span;
            this.transferTime = transferTime;
            this.quantity = quantity;
        }

        public String getID() { return ID; }
        public String getName() { return name; }
        /**
         * Falls back to the plain name when no official name was given, so callers always get a
         * display name if name is set.
         */
        public String getNameOfficial() {
            if (nameOfficial != null)
                return nameOfficial;
            return name;
        }
        public Boolean getDefault() { return isDefault; }
        public Duration getTransferTime() { return transferTime; }
        public Optional<String> getDescription() { return description; }
        public Optional<Span> getSpan() { return span; }
        public Optional<Integer> getQuantity() { return quantity; }

        @Override
        public String toString() {
            return ID;
        }
    }

    /**
     * Not stored on any object; CompleteFare.getType derives it from the pass's span and quantity
     * each time it is called.
     */
    public enum PassType {
        SINGLEUSE,
        TIMED,
        RIDEQUANTITY
    }

    public class ZoneRaw {
        @Expose
        public String id;

        @Expose
        public String name;

        @Expose
        public String description;

        /**
         * Only the description is optional; ID and name are copied as read.
         */
        public Zone convert() {
            return new Zone(id, name, new Optional<>(description));
        }
    }

    /**
     * toString returns the ID, which is what CompleteFare.toString prints for its zone.
     */
    public class Zone {
        private String ID;
        private String name;
        private Optional<String> description;

        public Zone(String ID, String name, Optional<String> description) {
            this.ID = ID;
            this.name = name;
            this.description = description;
        }

        public String getID() { return ID; }
        public String getName() { return name; }
        public Optional<String> getDescription() { return description; }

        @Override
        public String toString() {
            return ID;
        }
    }

    public class RiderRaw {
        @Expose
        public String id;

        @Expose
        public String name;

        @Expose
        public String name_official;

        @Expose
        public String description;

        @Expose
        public Boolean is_default;

        @Expose
        public Boolean restricted;

        @Expose
        public String restricted_description;

        /**
         * Missing flags default to false and a missing official name to the plain name; these
         * defaults are written back into the raw object itself, so a later call sees the filled-in
         * values.
         */
        public Rider convert() {
            if (is_default == null) {
                is_default = false;
            }
            if (restricted == null) {
                restricted = false;
            }
            if (name_official == null) {
                name_official = name;
            }
            return new Rider(id, name, name_official, new Optional<>(description), is_default, restricted, new Optional<>(restricted_description));
        }
    }

    /**
     * A rider counts as restricted when the flag is true or a restricted description is present;
     * the response constructor uses that test to place the rider in ridersOrdered.
     */
    public class Rider {
        private String ID;
        private String name;
        private String name_official;
        private Optional<String> description;
        private Boolean isDefault;
        private Boolean restricted;
        public Optional<String> restrictedDescription;

        /**
         * This shorter form stores the plain name as the official name too; CompleteFare's
         * short-JSON constructor uses it because that JSON carries no official name.
         */
        public Rider(String ID, String name, Optional<String> description, Boolean isDefault, Boolean restricted, Optional<String> restrictedDescription) {
            this.ID = ID;
            this.name = name;
            this.name_official = name;
            this.description = description;
            this.isDefault = isDefault;
            this.restricted = restricted;
            this.restrictedDescription = restrictedDescription;
        }

        public Rider(String ID, String name, String nameOfficial, Optional<String> description, Boolean isDefault, Boolean restricted, Optional<String> restrictedDescription) {
            this.ID = ID;
            this.name = name;
            this.name_official = nameOfficial;
            this.description = description;
            this.isDefault = isDefault;
            this.restricted = restricted;
            this.restrictedDescription = restrictedDescription;
        }

        public String getID() { return ID; }
        public String getName() { return name;}
        /**
         * Returns the official name when one is stored, else the plain name.
         */
        public String getNameOfficial() {
            if (name_official != null)
                return name_official;
            return name;
        }
        public Optional<String> getDescription() { return description; }
        public Boolean getDefault() { return isDefault; }
        public Boolean getRestricted() { return restricted; }
        public Optional<String> getRestrictedDescription() { return restrictedDescription; }
        @Override
        public String toString() {
            return ID;
        }
    }

    public class OptionTypeRaw {
        @Expose
        public String id;

        @Expose
        public String name;

        public OptionType convert() {
            return new OptionType(id, name);
        }
    }

    /**
     * Its ID is the key under which optionsOrderedByType collects the options whose typeId names
     * this type.
     */
    public class OptionType {
        private String ID;
        private String name;

        public OptionType(String ID, String name) {
            this.ID = ID;
            this.name = name;
        }

        public String getID() {
            return ID;
        }
        public String getName() {
            return name;
        }
        @Override
        public String toString() {
            return ID;
        }


    }

    public class OptionRaw {
        @Expose
        public String id;

        @Expose
        public String name;

        @Expose
        public String type_id;

        @Expose
        public String description;

        public Option convert() {
            return new Option(id, name, type_id, new Optional<>(description));
        }
    }

    /**
     * typeId links the option to an OptionType ID; an option whose typeId names no known type is
     * still stored but lands in no per-type list.
     */
    public class Option {
        private String ID;
        private String name;
        private String typeId;
        private Optional<String> description;

        public Option(String ID, String name, String typeId, Optional<String> description) {
            this.ID = ID;
            this.name = name;
            this.typeId = typeId;
            this.description = description;
        }

        public String getID() { return ID; }
        public String getName() { return name; }
        public String getTypeId() { return typeId; };
        public Optional<String> getDescription() { return description; }

        @Override
        public String toString() {
            return ID;
        }
    }

    /**
     * amount is an integer; printCustom divides it by 100 for USD and CAD and prints it unscaled
     * for any other currency code.
     */
    public static class Price {
        @Expose
        private Integer amount;
        @Expose
        private String currency;

        /**
         * Neither field is marked for JSON; discountAmount is derived from amount by the discount
         * and must be recomputed whenever either changes, as both constructors and setDiscount do.
         */
        private Discount discount;
        private Double discountAmount;

        /**
         * Starts with the neutral discount, so amount 1000 gives a discountAmount of 1000.0 and no
         * discount is reported.
         */
        public Price(Integer amount, String currency) {
            this.amount = amount;
            this.currency = currency;
            this.discount = emptyDiscount();

            discountAmount = discount.apply(amount);
        }

        /**
         * Currency is read before amount; if either read throws, the error is only logged and the
         * remaining fields, including discount, stay unset.
         */
        public Price(JSONObject priceJSON) {
            try {
                this.currency = priceJSON.getString("currency");
                this.amount = priceJSON.getInt("amount");
                this.discount = emptyDiscount();
                discountAmount = discount.apply(amount);
            } catch (JSONException exception) {
                Log.e("PARSING ERROR", "CANNOT PARSE " + priceJSON);
                exception.printStackTrace();
            }
        }

        public Integer getAmount() { return amount; }
        public String getCurrency() { return currency; }

        public Discount getDiscount() { return discount; }
        /**
         * A discount counts only when the reduced amount is strictly lower: amount 1000 with
         * multiplier 0.8 gives 800.0 and true, while the neutral multiplier 1.0 gives 1000.0 and
         * false. A Price whose discount fields were never set also reports false.
         */
        public Boolean isDiscounted() {
            if( discount == null || discount.type == null || discountAmount == null)
                return false;

            return (amount > discountAmount);
        }

        /**
         * Recomputes discountAmount at once, so newDiscount and amount must both be set when this
         * is called.
         */
        public void setDiscount(Discount newDiscount) {
            discount = newDiscount;
            discountAmount = discount.apply(amount);
        }

        /**
         * Without a computed discount the full amount is returned as a double, so callers always
         * get a price to show.
         */
        public Double getDiscountPrice() {
            if (discountAmount == null)
                return amount * 1.0;

            return discountAmount;
        }

        public String print() {
            return printCustom(amount);
        }

        public String printDiscount() {
            return printCustom(getDiscountPrice());
        }

        /**
         * Uses the device locale with grouping and the parenthesis flag: USD 123456 prints as
         * "$1,234.56", CAD -1250 as "CA$(12.50)", and currency "EUR" with 5 as "EUR5.00".
         */
        public String printCustom(double amount) {
            switch (currency) {
                case "USD":
                    return String.format(Locale.getDefault(), "$%(,.2f", amount / 100);
                case "CAD":
                    return String.format(Locale.getDefault(), "CA$%(,.2f", amount / 100);
                default:
                    return String.format(Locale.getDefault(), currency + "%(,.2f", amount);
            }
        }
    }

    /**
     * Raw fare as read from JSON; the discount arrives here separately from the price and is
     * attached to it by convert.
     */
    public class FareRaw {
        @Expose
        public String id;

        @Expose
        public String zone_id;

        @Expose
        public String rider_id;

        @Expose
        public String pass_id;

        @Expose
        public List<Header> headers;

        @Expose
        public Price price;

        @Expose
        public String ticket_settings_id;

        @Expose
        public List<String> option_ids;

        @Expose
        public String alert_text;

        @Expose
        public Discount discount;

        /**
         * The discount is applied to the price object itself before it is wrapped, so the Fare
         * holds that same Price with its discounted amount already computed.
         */
        public Fare convert() {
            if (discount != null) {
                price.setDiscount(discount);
            }

            return new Fare(id,
                            new Optional<>(zone_id),
                new Optional<>(rider_id),
                new Optional<>(pass_id),
                new Optional<>(price),
                new Optional<>(headers),
                new Optional<>(ticket_settings_id),
                new Optional<>(option_ids),
                new Optional<>(alert_text));
        }
    }

    /**
     * Holds only IDs of its zone, rider, pass and options; buildCompleteFare and the outer maps
     * resolve them into objects.
     */
    public class Fare {
        private String ID;
        private Optional<String> zoneID;
        private Optional<String> riderID;
        private Optional<String> passID;

        private Optional<List<Header>> headers;
        private Optional<Price> price;
        private Optional<String> ticketSettingsID;
        private Optional<String> alertText;

        private Optional<List<String>> optionIds;

        public Fare(String ID, Optional<String> zoneID, Optional<String> riderID, Optional<String> passID, Optional<Price> price,
                    Optional<List<Header>> headers, Optional<String> ticketSettingsID, Optional<List<String>> optionIds, Optional<String> alertText) {
            this.ID = ID;
            this.zoneID = zoneID;
            this.riderID = riderID;
            this.passID = passID;
            this.headers = headers;
            this.price = price;
            this.ticketSettingsID = ticketSettingsID;
            this.optionIds = optionIds;
            this.alertText = alertText;
        }

        /**
         * Used for fares rebuilt from short JSON: rider, pass and ticket settings IDs are present
         * but empty strings, zone, headers and price are empty, and alertText is not assigned, so
         * hasTicketSettingsID returns false for it.
         */
        public Fare(String id, Optional<List<String>> optionIds) {
            this.ID = id;
            this.zoneID = Optional.empty();
            this.riderID = new Optional<>("");
            this.passID = new Optional<>("");
            this.headers = Optional.empty();
            this.price = Optional.empty();
            this.ticketSettingsID = new Optional<>("");
            this.optionIds = optionIds;
        }

        /**
         * Reads a fare directly from JSON; headers and alertText are not read here and stay null,
         * and a JSONException is only logged, leaving later fields unset.
         */
        public Fare(JSONObject obj) {
            try {
                JSONLoader loader = new JSONLoader(obj);
                this.ID = loader.getString("id");
                this.zoneID = loader.getOptionalString("zone_id");
                this.riderID = loader.getOptionalString("rider_id");
                this.passID = loader.getOptionalString("pass_id");
                this.ticketSettingsID = loader.getOptionalString("ticket_settings_id");

                // The price is read through Price's JSON constructor, so a price that fails to
                // parse still yields a present Price with unset fields.
                if (loader.has("price")) {
                    this.price = new Optional<>(new Price((loader.getObject("price"))));
                } else {
                    this.price = Optional.empty();
                }

                // Option IDs keep their JSON order; each element is read as a string, and an
                // absent array leaves the list empty rather than empty-but-present.
                Optional<JSONArray> optionIds = loader.getOptionalArray("option_ids");
                if (optionIds.isPresent()) {
                    List<String> oids = new ArrayList<>();
                    for (int i = 0; i < optionIds.get().length(); i++) {
                        oids.add(optionIds.get().getString(i));
                    }

                    this.optionIds = new Optional<>(oids);
                } else {
                    this.optionIds = Optional.empty();
                }
            } catch (JSONException exception) {
                Log.e("PARSING ERROR", "CANNOT PARSE " + obj);
                exception.printStackTrace();
            }
        }

        public String getID() { return ID; }
        public Optional<List<String>> getOptionIds() { return optionIds; }
        public Optional<String> getZoneID() { return zoneID; }
        public Optional<String> getRiderID() { return riderID; }
        public Optional<String> getPassID() { return passID; }
        public Optional<Price> getPrice() { return price; }
        public Optional<List<Header>> getHeaders() { return headers; }

        /**
         * False when the field is null, empty or an empty string; the empty string is what the
         * short-JSON constructor stores.
         */
        public boolean hasTicketSettingsID() {
            return (ticketSettingsID != null && ticketSettingsID.isPresent() && ticketSettingsID.get().length() > 0);
        }
        /**
         * Reads the value without checking, so call hasTicketSettingsID first.
         */
        public String getTicketSettingsID() {
            return ticketSettingsID.get();
        }
        /**
         * Returns an empty string when the fare has no price, so callers can show the result
         * without a check.
         */
        public String getStringPrice() {
            if (price.isPresent()) {
                return price.get().print();
            }
            return "";
        }
        public Optional<String> getAlertText() {
            return alertText;
        }

        @Override
        public String toString() {
            return ID;
        }
    }

    /**
     * A multiplicative discount; its type being non-null is part of what Price.isDiscounted
     * requires.
     */
    public static class Discount {
        @Expose
        public double total_discount;  // Multiplier applied to the fare amount
        @Expose
        public String id;
        @Expose
        public String type;

        public Discount(String id, String type, double totalDiscount) {
            this.id = id;
            this.type = type;
            this.total_discount = totalDiscount;
        }

        /**
         * The neutral discount: multiplier 1.0 leaves any amount unchanged, and the empty type
         * string still passes the non-null test in isDiscounted.
         */
        public Discount() {
            this.id = "";
            this.type = "";
            this.total_discount = 1.0;
        }


        /**
         * Multiplies rather than subtracts: with a multiplier of 0.75, 2000 becomes 1500.0.
         */
        public Double apply(Integer price) {
            return (total_discount * price);
        }

        /**
         * Turns the multiplier into the share taken off: 0.75 gives 0.25, and the neutral 1.0
         * gives 0.0.
         */
        public double getTotalDiscount() {
            return ( 1.0 - total_discount);
        }
    }

    /**
     * A fare joined with its resolved zone, rider, pass, options and the full list of option
     * types, built either by buildCompleteFare or from short JSON.
     */
    public class CompleteFare {
        private String ID;
        private Optional<Zone> zone;
        private Optional<Rider> rider;
        private Pass pass;
        private Fare fare;
        private Optional<List<Option>> options;
        private Optional<List<OptionType>> optionTypes;
        private Optional<Price> price;

        public CompleteFare(String id, Optional<List<OptionType>> optionTypes, Optional<Zone> zone, Optional<List<Option>> options, Optional<Rider> rider, Pass pass, Fare fare) {
            this.ID = id;
            this.zone = zone;
            this.rider = rider;
            this.pass = pass;
            this.fare = fare;
            this.options = options;
            this.optionTypes = optionTypes;
            // The price is taken from the fare once, here, and stored on its own.
            this.price = fare.getPrice();
        }

        /**
         * A span takes precedence: a pass with a span is TIMED whatever its quantity; without a
         * span a quantity of 10 gives RIDEQUANTITY, and a quantity of 1 or none gives SINGLEUSE.
         */
        public PassType getType() {
            if (pass.getSpan().isPresent()) {
                return PassType.TIMED;
            } else {
                if (pass.getQuantity().isPresent() && pass.getQuantity().get() > 1) {
                    return PassType.RIDEQUANTITY;
                } else {
                    return PassType.SINGLEUSE;
                }
            }
        }

        public String getID() { return ID; }
        public Optional<Zone> getZone() { return zone; }
        public Optional<Rider> getRider() { return rider; }
        public Pass getPass() { return pass; }
        public Optional<List<Option>> getOptions() { return options; }
        public Optional<List<OptionType>> getOptionTypes() { return optionTypes; }
        public Optional<Price> getPrice() { return price; }
        public Fare getFare() { return fare; }

        /**
         * True only when the pass has a span whose base parsed to FIXED.
         */
        public Boolean isFixedTimePeriod() {
            return pass.getSpan().isPresent() && pass.getSpan().get().getBase().equals(Base.FIXED);
        }

        /**
         * Writes only the IDs and names the string constructor reads back; descriptions, flags,
         * the pass's span and the discount are left out, so the round trip yields a reduced
         * object.
         */
        public String toShortJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.accumulate("id", this.ID);

            JSONObject jsonPass = new JSONObject();
            jsonPass.accumulate("name", this.pass.getName());
            jsonPass.accumulate("id", this.pass.getID());
            jsonPass.accumulate("name_official", this.pass.getNameOfficial());
            result.accumulate("pass", jsonPass);

            if (this.price.isPresent()) {
                JSONObject jsonPrice = new JSONObject();
                Price price = this.price.get();
                jsonPrice.accumulate("amount", price.getAmount());
                // Reads the private currency field directly, which the enclosing class may do for
                // a nested class.
                jsonPrice.accumulate("currency", price.currency);
                result.accumulate("price", jsonPrice);
            }

            if (this.rider.isPresent()) {
                JSONObject jsonRider = new JSONObject();
                jsonRider.accumulate("name", this.rider.get().getName());
                jsonRider.accumulate("id", this.rider.get().getID());
                result.accumulate("rider", jsonRider);
            }

            if (this.zone.isPresent()) {
                JSONObject jsonZone = new JSONObject();
                jsonZone.accumulate("name", this.zone.get().getName());
                jsonZone.accumulate("id", this.zone.get().getID());
                result.accumulate("zone", jsonZone);
            }

            if (this.options.isPresent()) {
                JSONArray jsonOptions = new JSONArray();
                for (Option option : this.options.get()) {
                    JSONObject currentOption = new JSONObject();
                    currentOption.accumulate("name", option.getName());
                    currentOption.accumulate("id", option.getID());
                    currentOption.accumulate("type_id", option.getTypeId());
                    jsonOptions.put(currentOption);
                }

                result.accumulate("options", jsonOptions);
            }
            JSONObject jsonFare = new JSONObject();
            jsonFare.accumulate("id", this.fare.getID());

            // Option IDs go under the fare object, separate from the resolved options list,
            // because getPassName uses both to order the option names.
            if (this.fare.getOptionIds().isPresent()) {
                JSONArray jsonOptionIds = new JSONArray();
                for (String optionId : this.fare.getOptionIds().get()) {
                    jsonOptionIds.put(optionId);
                }
                jsonFare.accumulate("option_ids", jsonOptionIds);
            }

            result.accumulate("fare",jsonFare);
            return result.toString();
        }

        /**
         * Rebuilds the object written by toShortJson. Rider, zone, options and price are assigned
         * only when their keys exist, so an absent one leaves the field null rather than empty;
         * optionTypes is never assigned here.
         */
        public CompleteFare(String json) throws JSONException {
            JSONLoader loader = new JSONLoader(new JSONObject(json));
            this.ID = loader.getString("id");

            JSONObject fareJSON = loader.getObject("fare");
            if (fareJSON.has("option_ids")) {
                JSONArray optionIds = fareJSON.getJSONArray("option_ids");
                List<String> optionIdList = new ArrayList<>();
                for(int i = 0; i < optionIds.length(); i++) {
                    optionIdList.add(optionIds.getString(i));
                }
                this.fare = new Fare(fareJSON.getString("id"),new Optional<>(optionIdList));

            } else {
                this.fare = new Fare(fareJSON.getString("id"), Optional.empty());
            }

            JSONObject passJSON = loader.getObject("pass");
            // The pass gets only ID, names and a false default flag; transfer time is null and
            // span, description and quantity are empty.
            this.pass = new Pass(passJSON.getString("id"), passJSON.getString("name"), passJSON.getString("name_official"), false, null, Optional.empty(), Optional.empty(), Optional.empty());

            Optional<JSONObject> riderJSON = loader.getOptionalObject("rider");
            if (riderJSON.isPresent()) {
                JSONObject r = riderJSON.get();
                // The six-argument Rider constructor is used, so the official name is set to the
                // plain name.
                this.rider = new Optional<>(new Rider(r.getString("id"), r.getString("name"), Optional.empty(),false, false, Optional.empty()));
            }

            Optional<JSONObject> zoneJSON = loader.getOptionalObject("zone");
            if (zoneJSON.isPresent()) {
                JSONObject z = zoneJSON.get();
                this.zone = new Optional<>(new Zone(z.getString("id"), z.getString("name"), Optional.empty()));
            }

            Optional<JSONArray> optionJSON = loader.getOptionalArray("options");
            if (optionJSON.isPresent()) {
                JSONArray o = optionJSON.get();
                List<Option> options = new ArrayList<>();
                for(int i = 0; i < o.length(); i++) {
                    JSONObject option = o.getJSONObject(i);
                    options.add(new Option(option.getString("id"), option.getString("name"), option.getString("type_id"), Optional.empty()));
                }
                this.options = new Optional<>(options);
            }

            // The price is rebuilt from amount and currency, so it gets the neutral discount and
            // any discount from the original fare is lost.
            Optional<JSONObject> priceJSON = loader.getOptionalObject("price");
            if (priceJSON.isPresent()) {
                JSONObject o = priceJSON.get();
                this.price = new Optional<>(new Price(o.getInt("amount"),  o.getString("currency")));
            }
        }

        /**
         * Lists option names in the fare's option ID order, joins them with " - ", then appends
         * the zone name and the pass name: options "Express", zone "Centre" and pass "Monthly"
         * give "Express Centre Monthly". With no options or zone the result starts with a space.
         */
        public String getPassName() {
            List<String> optionNames = new ArrayList<>();
            if (this.fare.getOptionIds().isPresent() && options.isPresent()) {
                for (String optionId : this.fare.getOptionIds().get()) {
                    for (Option option : options.get()) {
                        if(option.getID().equals(optionId)) {
                            optionNames.add(option.getName());
                            break;
                        }
                    }
                }
            }
            String fareName = TextUtils.join(" - ", optionNames.toArray());

            // The null test covers an instance from short JSON without a zone, where the field was
            // never assigned.
            if (getZone() != null && getZone().isPresent()) {
                fareName += " " + getZone().get().getName();
            }

            return fareName + " " + getPass().getName();
        }

        @Override
        public String toString() {
            // zone and rider are null on an instance built from short JSON without them.
            return ID + ":" + zone + ":" + rider + ":" + pass;
        }
    }

    /**
     * Set only by the response constructor and read by getJSON; the other constructors leave it
     * null.
     */
    private GetFareStructureResponse mGetFareStructureResponse;

    public String agencyId;
    public Date updated;
    public Metadata metadata;
    public String ID;
    public String language;

    /**
     * Each kind is kept twice: a map for lookup by ID and a list of IDs in display order; a
     * repeated ID replaces the map entry but is listed twice.
     */
    public HashMap<String, Rider> riders;
    private ArrayList<String> ridersOrdered;
    public HashMap<String, OptionType> optionTypes;
    public ArrayList<String> optionTypesOrdered;
    public HashMap<String, Option> options;
    public HashMap<String, ArrayList<Option>> optionsOrderedByType;
    public ArrayList<String> optionsOrdered;
    public HashMap<String, Zone> zones;
    public ArrayList<String> zonesOrdered;
    public HashMap<String, Pass> passes;
    public ArrayList<String> passesOrdered;
    public HashMap<String, Fare> fares;
    /**
     * Creates a fresh neutral Discount on each call, so no two prices share one instance.
     */
    public static Discount emptyDiscount() {
        return new Discount();
    }

    public HashMap<String, ArrayList<Option>> getOptionsOrderedByType(){
        return optionsOrderedByType;
    }

    /**
     * Returns null instead of throwing when the JSON cannot be parsed or lacks a required key.
     */
    public CompleteFare fareFromShortJson(String jsonProduct){
        try {
            return new CompleteFare(jsonProduct);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns null for an unknown fare ID; a zone or rider ID not found in the maps simply leaves
     * that part empty.
     */
    public CompleteFare buildCompleteFare(String fareId) {
        Fare fare = this.fares.get(fareId);
        if (fare == null) {
            return null;
        }
        Optional<Zone> curZone = Optional.empty();
        if (fare.getZoneID().isPresent() && zones.containsKey(fare.getZoneID().get())) {
            curZone = new Optional<>(this.zones.get(fare.getZoneID().get()));
        }

        Optional<Rider> curRider = Optional.empty();
        if (fare.getRiderID().isPresent() && this.riders.containsKey(fare.getRiderID().get())) {
            curRider = new Optional<>(this.riders.get(fare.getRiderID().get()));
        }

        // The pass is required: it must be present and known, and only then is curPass filled
        // before it is passed to CompleteFare below.
        Optional<Pass> curPass = Optional.empty();
        if (fare.getPassID().isPresent() && this.passes.containsKey(fare.getPassID().get())) {
            curPass = new Optional<>(this.passes.get(fare.getPassID().get()));
        } else {
            Log.e("ERROR", "Wait, no pass specified?!");
            Log.e("ERROR",  fare.getPassID().get());
            Log.e("ERROR", this.passes.toString());
        }

        // Unknown option IDs are dropped, so the list can be shorter than the fare's ID list;
        // order follows the fare's IDs.
        Optional<List<Option>> curOptions = Optional.empty();
        if (fare.getOptionIds().isPresent()) {
            List<Option> opts = new ArrayList<>();
            for (String curOptionId : fare.getOptionIds().get()) {
                if (this.options.containsKey(curOptionId)) {
                    opts.add(this.options.get(curOptionId));
                }
            }
            curOptions = new Optional<List<Option>>(opts);
        }

        // Every option type of the structure is attached in display order, regardless of which
        // options the fare uses.
        List<OptionType> types = new ArrayList<>();
        for (String curOptionTypeId : this.getOptionTypesOrdered()) {
            types.add(this.optionTypes.get(curOptionTypeId));
        }
        Optional<List<OptionType>> curOptionTypes = new Optional<>(types);
        return new CompleteFare(fareId, curOptionTypes, curZone, curOptions, curRider, curPass.get(), fare);
    }

    /**
     * Serialises the stored response, so this works only on an instance made from a
     * GetFareStructureResponse.
     */
    public String getJSON() {
        return this.mGetFareStructureResponse.toJSON();
    }

    /**
     * A missing fare list is replaced by an empty one before the structure is built.
     */
    public static FareStructure fromJSON(String json) {
        GetFareStructureResponse fareStructureResponse = GetFareStructureResponse.fromJSON(json);
        if (fareStructureResponse.fares == null) {
            fareStructureResponse.fares = new ArrayList<>();
        }
        return new FareStructure(fareStructureResponse);
    }
    /**
     * Builds from already converted objects; this is the only constructor that sets agencyId, and
     * it keeps riders in the given order without moving unrestricted ones first.
     */
    public FareStructure(String agencyId, Date updated, Metadata metadata, List<FareStructure.OptionType> optionTypes, List<FareStructure.Rider> riders, List<FareStructure.Zone> zones, List<FareStructure.Option> options, List<FareStructure.Pass> passes, List<FareStructure.Fare> fares, String ID, String language) {
        this.agencyId = agencyId;
        this.updated = updated;
        this.metadata = metadata;
        this.ID = ID;

        this.riders = new HashMap<>();
        this.ridersOrdered = new ArrayList<>();
        if (riders != null) {
            for (Rider rider : riders) {
                this.riders.put(rider.getID(), rider);
                this.ridersOrdered.add(rider.getID());
            }
        }
        this.zones = new HashMap<>();
        this.zonesOrdered = new ArrayList<>();
        if (zones != null) {
            for (Zone zone : zones) {
                this.zones.put(zone.getID(), zone);
                this.zonesOrdered.add(zone.getID());
            }
        }
        // Option types are filed before options because an option is added to a per-type list only
        // when its type's list already exists.
        this.optionTypes = new HashMap<>();
        this.optionTypesOrdered = new ArrayList<>();
        this.optionsOrderedByType = new HashMap<>();
        if (optionTypes != null) {
            for (OptionType optionType : optionTypes) {
                this.optionTypes.put(optionType.getID(), optionType);
                this.optionTypesOrdered.add(optionType.getID());
                this.optionsOrderedByType.put(optionType.getID(), new ArrayList<>());
            }
        }

        this.options = new HashMap<>();
        this.optionsOrdered = new ArrayList<>();
        if (options != null) {
            for (Option option : options) {
                this.options.put(option.getID(), option);
                this.optionsOrdered.add(option.getID());
                if (this.optionsOrderedByType.containsKey(option.getTypeId())) {
                    this.optionsOrderedByType.get(option.getTypeId()).add(option);
                }
            }
        }
        this.passes = new HashMap<>();
        this.passesOrdered = new ArrayList<>();
        if (passes != null) {
            for (Pass pass : passes) {
                this.passes.put(pass.getID(), pass);
                this.passesOrdered.add(pass.getID());
            }
        }
        // Fares have no ordered list; they are reached by ID or by scanning the map.
        this.fares = new HashMap<>();
        if (fares != null) {
            for (Fare fare : fares) {
                this.fares.put(fare.getID(), fare);
            }
        }
        this.language = language;
    }



    /**
     * Converts each raw list in turn; agencyId is not set here.
     */
    public FareStructure(GetFareStructureResponse resp) {
        this.mGetFareStructureResponse = resp;
        List<FareStructure.RiderRaw> rawRiders = resp.riders;
        List<FareStructure.ZoneRaw> rawZones = resp.zones;
        List<FareStructure.OptionRaw> rawOptions = resp.options;
        List<FareStructure.OptionTypeRaw> rawOptionTypes = resp.option_types;
        List<FareStructure.FareRaw> rawFares = resp.fares;
        List<FareStructure.PassRaw> rawPasses = resp.passes;

        this.ID = resp.id;
        this.updated = resp.updated;
        this.metadata = resp.metadata;
        this.riders = new HashMap<>();
        this.ridersOrdered = new ArrayList<>();
        // Restricted riders are appended in source order, then each unrestricted rider is inserted
        // at the front. For A (unrestricted), B (restricted), C (unrestricted) the list goes [B],
        // [A, B], then [C, A, B], so unrestricted riders come first in reverse source order.
        ArrayList<String> unrestrictedRiders = new ArrayList<>();
        if (rawRiders != null) {
            for (FareStructure.RiderRaw raw : rawRiders) {
                FareStructure.Rider rider = raw.convert();
                this.riders.put(rider.getID(), rider);
                if(rider.getRestricted() || rider.getRestrictedDescription().isPresent())
                    this.ridersOrdered.add(rider.getID());
                else
                    unrestrictedRiders.add(rider.getID());
            }

            for (String r : unrestrictedRiders) {
                this.ridersOrdered.add(0, r);
            }
        }

        // Must run before the options loop below so that the per-type lists exist when options are
        // sorted into them.
        this.optionTypes = new HashMap<>();
        this.optionTypesOrdered = new ArrayList<>();
        this.optionsOrderedByType = new HashMap<>();
        if (rawOptionTypes != null) {
            for (FareStructure.OptionTypeRaw raw : rawOptionTypes) {
                FareStructure.OptionType optionType = raw.convert();
                this.optionTypes.put(optionType.getID(), optionType);
                this.optionTypesOrdered.add(optionType.getID());
                this.optionsOrderedByType.put(optionType.getID(), new ArrayList<>());
            }
        }

        this.options = new HashMap<>();
        this.optionsOrdered = new ArrayList<>();
        if (rawOptions != null) {
            for (FareStructure.OptionRaw raw : rawOptions) {
                FareStructure.Option option = raw.convert();
                this.options.put(option.getID(), option);
                this.optionsOrdered.add(option.getID());
                if (this.optionsOrderedByType.containsKey(option.getTypeId())) {
                    this.optionsOrderedByType.get(option.getTypeId()).add(option);
                }
            }
        }

        this.zones = new HashMap<>();
        this.zonesOrdered = new ArrayList<>();
        if (rawZones != null) {
            for (FareStructure.ZoneRaw raw : rawZones) {
                FareStructure.Zone zone = raw.convert();
                this.zones.put(zone.getID(), zone);
                this.zonesOrdered.add(zone.getID());
            }
        }

        this.passes = new HashMap<>();
        this.passesOrdered = new ArrayList<>();
        if (rawPasses != null) {
            for (FareStructure.PassRaw raw : rawPasses) {
                FareStructure.Pass pass = raw.convert();
                this.passes.put(pass.getID(), pass);
                this.passesOrdered.add(pass.getID());
            }
        }

        this.fares = new HashMap<>();
        if (rawFares != null) {
            for (FareStructure.FareRaw raw : rawFares) {
                FareStructure.Fare fare = raw.convert();
                this.fares.put(fare.getID(), fare);
            }

        }

        this.language = resp.lang;
    }

    public String getID() { return ID; }
    /**
     * Combines ID and language, e.g. ID "abc" and language "en" give "ID:abc_LANG:en".
     */
    public String getComplexID() { return String.format("ID:%1$s_LANG:%2$s", ID, language); }
    public String getLanguage() { return language; }
    public String getAgencyId() { return agencyId; }
    public Date getUpdated() { return updated; }
    public HashMap<String, Rider> getRiders() { return riders; }
    public HashMap<String, Option> getOptions() { return options; }
    /**
     * Relies on the maps being set, which is not the case on an instance from the no-argument
     * constructor.
     */
    public boolean hasOptions() { return (options.size() > 0); }
    public HashMap<String, Zone> getZones() { return zones; }
    public boolean hasZones() { return (zones.size() > 0); }
    /**
     * Delegates to Metadata, which supplies a string resource when no zones name was given.
     */
    public String getZonesName() {
        return metadata.getZonesName();
    }
    public HashMap<String, Pass> getPasses() { return passes; }
    public HashMap<String, Fare> getFares() { return fares; }

    public ArrayList<String> getRidersOrdered() { return ridersOrdered; }
    public ArrayList<String> getZonesOrdered() { return zonesOrdered; }
    public HashMap<String, OptionType> getOptionTypes() { return optionTypes; }
    public ArrayList<String> getOptionTypesOrdered() { return optionTypesOrdered; }
    public ArrayList<String> getOptionsOrdered() { return optionsOrdered; }
    public ArrayList<String> getPassesOrdered() { return passesOrdered; }

    /**
     * Passes the sentinel literal, so no single option is required and only the set is checked.
     */
    public Fare getFare(String riderId, String passId, String zoneId, Set<String> requiredOptionIds) {
        String invalidId = "!#invalid";
        return getFare(riderId, passId, zoneId, requiredOptionIds, invalidId);
    }

    /**
     * Returns the first match found while iterating a HashMap, whose order is unspecified, so when
     * several fares match, which one is returned is not tied to source order; null when none
     * match.
     */
    public Fare getFare(String riderId, String passId, String zoneId, Set<String> requiredOptionIds, String requiredOptionId) {
        for (Fare fare : fares.values()) {
            if(matchFare(fare, riderId, passId, zoneId, requiredOptionIds, requiredOptionId)) {
                return fare;
            }
        }
        return null;
    }

    public Fare getFare(String fareId) {
        if (fares.containsKey(fareId))
            return fares.get(fareId);
        return null;
    }

    /**
     * Linear scan of the fare's option IDs; callers must ensure the fare has an option ID list.
     */
    private boolean containsRequiredOption(Fare fare, String optionId) {
        boolean containsId = false;
        for (String fareOptionId : fare.getOptionIds().get()) {
            if (fareOptionId.equals(optionId)) {
                containsId = true;
                break;
            }
        }
        return containsId;
    }

    /**
     * A null rider, pass or zone argument places no constraint on that field; rider and pass are
     * compared through get on the fare's values.
     */
    private boolean matchFare(Fare fare, String riderId, String passId, String zoneId, Set<String> requiredOptionIds, String requiredOptionId) {
        if (riderId != null && !fare.getRiderID().get().equals(riderId)) {
            return false;
        }
        if (passId != null && !fare.getPassID().get().equals(passId)) {
            return false;
        }
        // A fare without a zone matches any requested zone.
        if (zoneId != null && fare.getZoneID().isPresent() && !fare.getZoneID().get().equals(zoneId)) {
            return false;
        }
        // A fare with no option ID list passes whatever options are required. Otherwise each
        // required ID must be in its list, extra IDs being allowed: options [x, y] match {x} but
        // not {x, z}.
        if (fare.getOptionIds().isPresent()) {
            String invalidId = "!#invalid";
            // Compares references; both sentinel literals are the same interned string, so the
            // sentinel passed by the other methods skips this check, while an equal but separately
            // built string would be looked up as a real option ID.
            if (requiredOptionId != invalidId && !containsRequiredOption(fare, requiredOptionId)) {
                return false;
            }
            for (String requiredOption : requiredOptionIds) {
                if (!containsRequiredOption(fare, requiredOption)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes rider, zone, pass in that order, unlike getFare's rider, pass, zone, and returns every
     * match in HashMap iteration order.
     */
    public List<Fare> getMatchingFares(String riderId, String zoneId, String passId, Set<String> requiredOptionIds) {
        // The interned sentinel literal, so matchFare requires no single option ID.
        String invalidId = "!#invalid";
        List<Fare> curFares = new ArrayList<>();
        for (Fare fare : fares.values()) {
            if(matchFare(fare, riderId, passId, zoneId, requiredOptionIds, invalidId)) {
                curFares.add(fare);
            }
        }
        return curFares;
    }

    public FareStructure() {
    }

    /**
     * Returns an empty string when the fare has no rider ID or the ID is unknown.
     */
    public String getFareRiderName(FareStructure.Fare fare) {
        String riderName = "";
        if (fare.getRiderID().isPresent()) {
            FareStructure.Rider rider = this.riders.get(fare.getRiderID().get());
            if (rider != null) {
                riderName = rider.getName();
            }
        }

        return riderName;
    }

    /**
     * Builds the same pieces as CompleteFare.getPassName, but from this structure's maps, e.g.
     * "Express - Weekend Zone A Day Pass". Unknown option, zone and pass IDs are skipped.
     */
    public String getFarePassName(FareStructure.Fare fare) {
        List<String> optionNames = new ArrayList<>();
        if (fare.getOptionIds().isPresent()) {
            for (String optionId : fare.getOptionIds().get()) {
                if (this.options.containsKey(optionId)) {
                    FareStructure.Option option = this.options.get(optionId);
                    optionNames.add(option.getName());
                }

            }
        }

        String fareName = TextUtils.join(" - ", optionNames.toArray());

        if (fare.getZoneID().isPresent() && this.zones.get(fare.getZoneID().get()) != null) {
            fareName += " " + this.zones.get(fare.getZoneID().get()).getName();
        }

        if (fare.getPassID().isPresent()) {
            FareStructure.Pass pass = this.passes.get(fare.getPassID().get());
            if (pass != null) {
                fareName += " " + pass.getName();
            }

        }

        return fareName;
    }

    /**
     * The result has null maps and no response, so lookups and hasOptions or hasZones cannot be
     * used on it until data is loaded.
     */
    public static FareStructure BlankFarestructure() {
        return new FareStructure();
    }

    /**
     * Metadata that is missing or lacks the unavailable flag is replaced as a whole by a default
     * one marked available, so an existing zones_name or discount on it is dropped too.
     */
    public Metadata getMetadata() {
        if (metadata == null || metadata.unavailable == null) {
            metadata = new Metadata();
            metadata.unavailable = false;
            metadata.unavailable_description = "";
        }
        return metadata;
    }

    /**
     * The zones label is the only value here with a fallback; the other fields are returned as
     * read.
     */
    public class Metadata {
        @Expose
        public String discount;
        @Expose
        public Boolean unavailable;
        @Expose
        public String unavailable_description;

        @Expose
        public String zones_name;

        /**
         * Uses the application context's zone string resource when no zones name was given.
         */
        String getZonesName() {
            if (zones_name != null) {
                return zones_name;
            }

            return DormeVik.getContext().getString(R.string.zone);
        }
    }
}
