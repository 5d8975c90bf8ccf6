package com.dormevik.dormevik.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.SecureRandom;

public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 16 random bytes as 32 hex digits. */
    public static String randomString() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return toHex(bytes).toLowerCase();
    }

    /** The Gson of the legacy API and the local stores: only @Expose fields, ISO-8601 dates. */
    public static Gson generateGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                .create();
    }

    /** Upper-case hex without separators, e.g. {0x0A, 0xFF} gives "0AFF". */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
