/*
 * Adapts Retrofit callbacks to the app's error format and hands each result to the main thread.
 * Callback passes 2xx answers straight through and routes every other HTTP answer through
 * toException into onFailure. toException reads the error body as JSON and falls back to the HTTP
 * status wherever a field is missing.
 */
package com.dormevik.dormevik.DormeVikServer;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Response;

/** A plain answer of the server; errors come as {"error": {"type", "code", "message"}}. */
public class APIResponse {

    /**
     * Passes 2xx responses on unchanged, turns an error answer into APIErrorException, and passes
     * network failures on as they are; always on the main thread.
     */
    public static class Callback<T> implements retrofit2.Callback<T> {
        private final retrofit2.Callback<T> callback;

        public Callback(retrofit2.Callback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful()) {
                onMain(() -> callback.onResponse(call, response));
            } else {
                // The error body is read here, on the thread that delivered the response, before
                // anything is posted.
                APIErrorException error = toException(response);
                onMain(() -> callback.onFailure(call, error));
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            onMain(() -> callback.onFailure(call, t));
        }

        private static void onMain(Runnable r) {
            // On the main thread the callback runs at once; on any other thread it is posted to
            // the main looper and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                new Handler(Looper.getMainLooper()).post(r);
            }
        }
    }

    static APIErrorException toException(Response<?> response) {
        String type = "http_error";
        String code = String.valueOf(response.code());
        String message = response.message();
        try {
            JsonObject body = JsonParser.parseString(response.errorBody().string()).getAsJsonObject();
            // An object under "error" is used when present, otherwise the top-level object. A 404
            // whose body is {"code":"not_found"} yields type "http_error", code "not_found" and
            // the status message.
            JsonObject error = body.has("error") && body.get("error").isJsonObject()
                    ? body.getAsJsonObject("error") : body;
            type = string(error, "type", type);
            code = string(error, "code", code);
            message = string(error, "message", message);
        } catch (Exception e) {
            // not a JSON error body: keep the HTTP status
        }
        return new APIErrorException(type, code, message != null ? message : "");
    }

    private static String string(JsonObject obj, String key, String fallback) {
        JsonElement e = obj.get(key);
        // Missing keys and non-primitive values, JSON null included, keep the fallback. Numbers
        // come back as text, so 42 becomes "42".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
