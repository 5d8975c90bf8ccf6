package com.dormevik.dormevik.DormeVikServer;

/** An error answer of the server: {"error": {"type", "code", "message"}}. */
public class APIErrorException extends Exception {
    public String type;
    public String code;
    public String message;

    public APIErrorException(String type, String code, String message) {
        super(message);
        this.type = type;
        this.code = code;
        this.message = message;
    }
}
