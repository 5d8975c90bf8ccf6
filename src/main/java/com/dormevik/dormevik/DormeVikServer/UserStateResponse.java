/*
 * Wraps the user_state that the acceptAgreement call returns.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

public class UserStateResponse {
    @Expose
    public UserState user_state;
}
