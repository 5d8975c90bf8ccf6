/*
 * Gson target for one announcement. An absent header or message stays null, and an absent seen
 * flag reads as false.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

/** An announcement from the server, shown once to the rider. */
public class AnnouncementResponse {
    @Expose
    public String id;
    @Expose
    public boolean seen;
    @Expose
    public Header header;
    @Expose
    public Message message;

    public static class Header {
        @Expose
        public String image;
        @Expose
        public String text;
        @Expose
        public String color;
    }

    /**
     * Either form may be absent, and then it stays null.
     */
    public static class Message {
        @Expose
        public String raw_text;
        @Expose
        public String html;
    }
}
