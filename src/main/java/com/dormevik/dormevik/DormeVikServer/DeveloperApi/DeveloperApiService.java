/*
 * Retrofit declaration of the developer API's endpoints. Each call is returned unsent and runs
 * only when the caller executes or enqueues it. GET endpoints send their arguments as query
 * parameters, the @FormUrlEncoded POST endpoints send them as form fields, and @Path values fill
 * the URL. Relative paths without a leading slash keep any path the base URL has.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi;

import com.dormevik.dormevik.DormeVikServer.APIResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.ActivatePassResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FaresResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassesResponse;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawAgency;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawCart;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPass;
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawRedemptionLinkInfo;
import java.util.Map;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The developer API (snake_case JSON). Paths are relative to the API base URL. */
public interface DeveloperApiService {
    /**
     * Booleans go out as "true" or "false". Retrofit leaves a null query value out of the URL.
     */
    @GET("v1/passes")
    Call<PassesResponse> getPasses(@Query("include_passes") boolean includePasses,
                                   @Query("include_pass_books") boolean includePassBooks,
                                   @Query("include_passes_state") boolean includePassesState,
                                   @Query("display") String display, @Query("lang") String lang);

    /**
     * The pass id is URL-encoded into the path, and a null one makes Retrofit throw when the
     * request is built.
     */
    @GET("v1/passes/{pass_id}")
    Call<RawPass> getPass(@Path("pass_id") String passId, @Query("display") String display,
                          @Query("lang") String lang);

    /**
     * The pass id goes into the path and everything else into the form body, whatever the argument
     * order. A null field is left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/passes/{pass_id}/activate")
    Call<ActivatePassResponse> activatePass(@Field("idempotency_key") String idempotencyKey,
                                            @Field("client_reference_id") String clientReferenceID,
                                            @Path("pass_id") String passId,
                                            @Field("include_passes") boolean includePasses,
                                            @Field("include_pass_books") boolean includePassBooks,
                                            @Field("include_passes_state") boolean includePassesState,
                                            @Field("display") String display, @Field("lang") String lang);

    /**
     * Each cartParams entry becomes its own form field next to agency_id, cart_token and lang.
     * Retrofit rejects a null key or value in the map.
     */
    @FormUrlEncoded
    @POST("v1/carts")
    Call<RawCart> updateCart(@Field("agency_id") String agencyId, @Field("cart_token") String cartToken,
                             @FieldMap Map<String, String> cartParams, @Field("lang") String lang);

    /**
     * Takes the same flags as getPasses, but sends them as form fields of the POST rather than as
     * query parameters.
     */
    @FormUrlEncoded
    @POST("v1/purchases")
    Call<PassesResponse> purchase(@Field("idempotency_key") String idempotencyKey,
                                  @Field("client_reference_id") String clientReferenceID,
                                  @Field("cart_token") String cartToken,
                                  @Field("payment_type") String paymentType,
                                  @Field("include_passes") boolean includePasses,
                                  @Field("include_pass_books") boolean includePassBooks,
                                  @Field("include_passes_state") boolean includePassesState,
                                  @Field("display") String display, @Field("lang") String lang);

    /**
     * The body is returned unparsed, and the caller reads it and must close it.
     */
    @FormUrlEncoded
    @POST("v1/stripe/ephemeral_keys")
    Call<ResponseBody> stripeEphemeralKey(@Field("api_version") String apiVersion);

    @GET("v1/agencies/{agency_id}/fares")
    Call<FaresResponse> getFares(@Path("agency_id") String agencyId, @Query("lang") String lang);

    @GET("v1/agencies/{agency_id}")
    Call<RawAgency> getAgency(@Path("agency_id") String agencyId, @Query("lang") String lang);

    @GET("v1/redemption_links")
    Call<RawRedemptionLinkInfo> getRedemptionLinkInfo(@Query("link") String link,
                                                      @Query("message_format") String messageFormat);

    /**
     * The answer is parsed into APIResponse, which declares no fields, so only success or failure
     * carries information.
     */
    @FormUrlEncoded
    @POST("v1/redemption_links/redeem")
    Call<APIResponse> redeemLink(@Field("link") String link);

    @FormUrlEncoded
    @POST("v1/debug_logs")
    Call<APIResponse> logDebugText(@Field("severity") String severity, @Field("message") String message);

    /**
     * A null UTM value or referrer is left out of the form. first_launch is a primitive, so it is
     * always sent.
     */
    @FormUrlEncoded
    @POST("v1/deeplinks")
    Call<APIResponse> logDeeplink(@Field("base_url") String baseUrl, @Field("utm_source") String utmSource,
                                  @Field("utm_medium") String utmMedium, @Field("utm_campaign") String utmCampaign,
                                  @Field("utm_term") String utmTerm, @Field("utm_content") String utmContent,
                                  @Field("first_launch") boolean firstLaunch,
                                  @Field("raw_install_referrer") String rawInstallReferrer,
                                  @Field("lang") String lang);
}
