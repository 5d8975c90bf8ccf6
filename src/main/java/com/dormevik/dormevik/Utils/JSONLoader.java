/*
 * Wraps one JSONObject: the required getters throw JSONException when the key is missing, while
 * the optional ones return an empty Optional for a missing or null key and throw only when the
 * value is present but of the wrong type.
 */
package com.dormevik.dormevik.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads required and optional values from a JSONObject; JSON null counts as absent. */
public class JSONLoader {
    private final JSONObject obj;

    public JSONLoader(JSONObject obj) {
        this.obj = obj;
    }

    public boolean has(String key) {
        // JSONObject.has is true for an explicit null, so isNull is checked too: for {"a":null},
        // has("a") returns false here.
        return obj.has(key) && !obj.isNull(key);
    }

    public String getString(String key) throws JSONException {
        return obj.getString(key);
    }

    public JSONObject getObject(String key) throws JSONException {
        return obj.getJSONObject(key);
    }

    public Optional<String> getOptionalString(String key) throws JSONException {
        return has(key) ? new Optional<>(obj.getString(key)) : Optional.empty();
    }

    public Optional<JSONObject> getOptionalObject(String key) throws JSONException {
        // getJSONObject throws JSONException when the key holds something other than an object,
        // for example a string.
        return has(key) ? new Optional<>(obj.getJSONObject(key)) : Optional.empty();
    }

    public Optional<JSONArray> getOptionalArray(String key) throws JSONException {
        return has(key) ? new Optional<>(obj.getJSONArray(key)) : Optional.empty();
    }
}
