package com.dormevik.dormevik.Utils;

import java.io.IOException;

public class ErrorUtils {
    /** True for connectivity failures (no route, timeout, refused), which reach callbacks as IOException. */
    public static boolean isNetworkError(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
