package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types;

/** The level of a debug log line sent to the server; its name() is the wire value. */
public enum Severity {
    DEBUG,
    WARNING,
    ERROR,
}
