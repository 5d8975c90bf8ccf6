/*
 * Gson target for an answer holding an email address and a name.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

public class AddDetailsResponse {
    @Expose
    public String email_address;
    @Expose
    public String name;
}
