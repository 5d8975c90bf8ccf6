/*
 * Adds one fixed key, given at construction, as a header on every request that passes through the
 * OkHttp chain.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sends the app's developer-API key with every request. */
public class DeveloperApiHeaderInterceptor implements Interceptor {
    public static final String HEADER = "X-Api-Key";

    private final String apiKey;

    public DeveloperApiHeaderInterceptor(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any X-Api-Key already on the request rather than adding a second one.
        return chain.proceed(chain.request().newBuilder().header(HEADER, apiKey).build());
    }
}
