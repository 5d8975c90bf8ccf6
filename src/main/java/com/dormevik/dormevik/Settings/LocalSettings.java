/*
 * Wraps one private SharedPreferences file named by PREFS; clear removes every key in it.
 */
package com.dormevik.dormevik.Settings;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings kept on this device only; logout clears them. */
public class LocalSettings {
    private static final String PREFS = "local_settings";

    private final SharedPreferences prefs;

    public LocalSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void clear() {
        // apply writes to disk in the background, while reads through the same preferences already
        // see them empty.
        prefs.edit().clear().apply();
    }
}
