package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

/** The answer to login: the number the code was sent to, and the device id the code is bound to. */
public class LoginResponse {
    @Expose
    public String phone_number;
    @Expose
    public String device_id;
}
