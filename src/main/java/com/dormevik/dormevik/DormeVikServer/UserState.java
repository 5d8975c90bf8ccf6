/*
 * Gson fills this from the user_state object in the verify, state and agreement answers. Each
 * agency list arrives wrapped in an object whose data key holds the list, which Data<T> mirrors,
 * so a caller reads farestructures.data rather than farestructures.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.dormevik.dormevik.AgencyFarestructure.TicketSettings;
import com.google.gson.annotations.Expose;

import java.util.List;

/** The server's view of the user: account, pending agreement, and the agencies' data. */
public class UserState {
    @Expose
    public User user;
    @Expose
    public Agreement agreement;
    @Expose
    public Data<GetFareStructureResponse> farestructures;
    @Expose
    public Data<TicketSettings> ticketsettings;
    @Expose
    public Data<AgencyResponse> agencies;
    @Expose
    public Data<AnnouncementResponse> announcements;

    public static class User {
        @Expose
        public String phone_number;
        @Expose
        public String stripe_customer_id;
        @Expose
        public String accepted_privacy_url;
        @Expose
        public String accepted_terms_url;
        @Expose
        public String email_address;
        @Expose
        public String name;
    }

    /** Privacy policy and terms the user has yet to accept. */
    public static class Agreement {
        @Expose
        public String title;
        @Expose
        public String summary_html;
        @Expose
        public String rejection_html;
        /**
         * These are the URLs that acceptAgreement sends back in its privacy and terms fields.
         */
        @Expose
        public String privacy_url;
        @Expose
        public String terms_url;
        @Expose
        public String privacy_version;
        @Expose
        public String terms_version;
    }

    /**
     * data stays null when the key is absent, so a present wrapper does not guarantee a list.
     */
    public static class Data<T> {
        @Expose
        public List<T> data;
    }
}
