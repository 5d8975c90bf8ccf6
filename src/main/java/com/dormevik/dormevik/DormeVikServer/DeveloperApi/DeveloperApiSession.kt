/*
 * Builds the developer API Retrofit service on an OkHttp client that uses this object as both
 * interceptor and cookie jar. Requests carry the bearer token until a session cookie is held.
 * After that they go out with the cookie alone and are retried with the token on a 401. A
 * user_session_id cookie set by the server replaces the held one and is handed to the callback to
 * persist.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi

import android.util.Log
import com.stripe.net.APIResource
import com.dormevik.dormevik.DormeVikServer.DefaultHeaderInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DeveloperApiSession(apiBaseUrl: String, apiKey: String, private val token: String, session: String?, private val saveSessionCallback: SaveSessionCallback): CookieJar, Interceptor {
    companion object {
        const val TAG = "DeveloperApiSession"
    }

    /**
     * Parses the stored session against the base URL. An unparsable base URL throws here, and a
     * malformed session string makes Cookie.parse return null, which leaves the session unset.
     */
    private var cookie: Cookie? = if (session != null) {
        Log.d(TAG, "initialized with session")
        Cookie.parse(HttpUrl.parse(apiBaseUrl)!!, session)
    } else {
        Log.d(TAG, "initialized with null session")
        null
    }

    /**
     * This object runs as an application interceptor after the API key header is added, so its
     * proceed calls still pass through OkHttp's cookie handling, which attaches the cookie from
     * loadForRequest.
     */
    val developerApiService: DeveloperApiService = Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .addConverterFactory(GsonConverterFactory.create(APIResource.GSON))
            .client(OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(DeveloperApiHeaderInterceptor(apiKey))
                    .addInterceptor(this)
                    .cookieJar(this)
                    .addInterceptor(DefaultHeaderInterceptor())
                    .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .build())
            .build().create(DeveloperApiService::class.java)

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestWithHeader = chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        if (cookie == null) {
            // if we haven't saved the session cookie yet, just run the request with an Auth token
            return chain.proceed(requestWithHeader)
        } else {
            // Sends the request without the Authorization header, so the server must authenticate
            // it by the cookie alone.
            val response = chain.proceed(chain.request())
            if (response.code() == 401) {
                Log.d(TAG, "cookie auth failed, falling back to auth header")
                // the cookie was rejected, retry with the auth token
                response.close()
                // The rejected response is closed before the retry so its connection is released.
                return chain.proceed(requestWithHeader)
            } else {
                return response
            }
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
        for (cookie in cookies) {
            // Only the user_session_id cookie is kept and others are ignored; if several match,
            // the last one wins and the callback fires once for each.
            if (cookie.name() == "user_session_id") {
                this.cookie = cookie
                saveSessionCallback.saveSession(token, cookie.toString())
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        return cookie?.let { mutableListOf(it) } ?: mutableListOf<Cookie>()
    }

    interface SaveSessionCallback {
        fun saveSession(token: String, session: String)
    }
}
