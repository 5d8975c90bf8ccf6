/*
 * Builds, once per instance, a Retrofit DeveloperApiService whose requests carry only the API key
 * and the default headers.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi

import com.stripe.net.APIResource
import com.dormevik.dormevik.DormeVikServer.DefaultHeaderInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The developer API without a user: API key only, no session cookie and no bearer token. */
class DeveloperApiNonSession(apiBaseUrl: String, apiKey: String) {
    /**
     * Built eagerly with its own OkHttpClient. Interceptors run in the order added, key header
     * first and logging last. Stripe's shared Gson converts between the types' camelCase fields
     * and snake_case JSON. At BASIC level only request and response lines are logged.
     */
    val developerApiService: DeveloperApiService = Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .addConverterFactory(GsonConverterFactory.create(APIResource.GSON))
            .client(OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(DeveloperApiHeaderInterceptor(apiKey))
                    .addInterceptor(DefaultHeaderInterceptor())
                    .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .build())
            .build().create(DeveloperApiService::class.java)
}
