/*
 * Two fixed instances, LiveConstants and TestConstants, carry each environment's name, keys and
 * wallet environment, and selectConstants picks one from a phone number. Both instances share one
 * base URL, which is read from a system property on every call. Each instance caches its own
 * Retrofit service for the URL it was built with and rebuilds it when the property changes.
 */
package com.dormevik.dormevik.AccountConstants;

import com.dormevik.dormevik.DormeVikServer.DefaultHeaderInterceptor;
import com.dormevik.dormevik.DormeVikServer.DormeVikService;
import com.dormevik.dormevik.Utils.Utils;
import com.google.android.gms.wallet.WalletConstants;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The settings of one server environment (live or test). */
public class Constants {
    /** System property holding the API base URL; runs and tests point it at a local server. */
    public static final String API_BASE_URL_PROPERTY = "dormevik.api_base_url";
    public static final String LIVE_API_BASE_URL = "https://api.fareapp.example/";

    public static final Constants LiveConstants = new Constants("live", "dv_live_app_key",
            "pk_live_dormevik", WalletConstants.ENVIRONMENT_PRODUCTION);
    public static final Constants TestConstants = new Constants("test", "dv_test_app_key",
            "pk_test_dormevik", WalletConstants.ENVIRONMENT_TEST);

    private final String apiEnv;
    private final String apiKey;
    private final String stripeKey;
    private final int walletEnvironment;
    /**
     * Both fields are guarded by the synchronized getApiService and are always assigned together.
     */
    private DormeVikService apiService;
    private String apiServiceBaseUrl;

    private Constants(String apiEnv, String apiKey, String stripeKey, int walletEnvironment) {
        this.apiEnv = apiEnv;
        this.apiKey = apiKey;
        this.stripeKey = stripeKey;
        this.walletEnvironment = walletEnvironment;
    }

    /** Numbers in the fictional +1 555 area code (digits starting 1555) use the test environment. */
    public static Constants selectConstants(String phoneNumber) {
        // Every non-digit is stripped before the check, so "+1 (555) 010-0000" becomes
        // "15550100000" and selects TestConstants. A null number selects LiveConstants.
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
        return digits.startsWith("1555") ? TestConstants : LiveConstants;
    }

    public String getApiBaseUrl() {
        // With no property set, the live URL is used. A base URL that has a path must end in a
        // slash, or Retrofit's baseUrl rejects it.
        return System.getProperty(API_BASE_URL_PROPERTY, LIVE_API_BASE_URL);
    }

    public String getApiEnv() {
        return apiEnv;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getStripeKey() {
        return stripeKey;
    }

    public int getWalletEnvironment() {
        return walletEnvironment;
    }

    public String getLegacyPrivacyPolicy() {
        return "https://www.fareapp.example/privacy/legacy";
    }

    public String getLegacyTermsOfService() {
        return "https://www.fareapp.example/terms/legacy";
    }

    public URI getPrivacyPolicy() {
        return URI.create("https://www.fareapp.example/privacy");
    }

    /** The legacy API client, rebuilt when the base URL setting changes. */
    public synchronized DormeVikService getApiService() {
        String baseUrl = getApiBaseUrl();
        // The service is rebuilt when none exists yet or when the property now differs from the
        // URL it was built with. For example, setting the property to a local server makes the
        // next call build a new client, while callers still holding the old service keep using the
        // old URL.
        if (apiService == null || !baseUrl.equals(apiServiceBaseUrl)) {
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(Utils.generateGson()))
                    .client(new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .addInterceptor(new DefaultHeaderInterceptor())
                            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                            .build())
                    .build().create(DormeVikService.class);
            apiServiceBaseUrl = baseUrl;
        }
        return apiService;
    }
}
