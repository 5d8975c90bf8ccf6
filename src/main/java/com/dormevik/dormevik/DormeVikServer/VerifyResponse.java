/*
 * The answer to verify: the user token for later calls, the account's details and the user state.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

public class VerifyResponse {
    @Expose
    public String user_token;
    @Expose
    public String phone_number;
    @Expose
    public String email_address;
    @Expose
    public String name;
    @Expose
    public String stripe_customer_id;
    @Expose
    public UserState user_state;
}
