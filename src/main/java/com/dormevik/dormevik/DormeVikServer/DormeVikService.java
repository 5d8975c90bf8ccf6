/*
 * Declares the Retrofit calls of the legacy API; each returns a Call that the caller must execute
 * or enqueue. Sign-in is login, which sends the phone number and device id, then verify with the
 * code, whose answer carries the user token that the later calls send as token. Every POST is form
 * encoded, so each @Field becomes a form field, while getState sends its values as query
 * parameters.
 */
package com.dormevik.dormevik.DormeVikServer;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The legacy API: account, user state and ticket use. Paths are relative to the API base URL. */
public interface DormeVikService {
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("device_id") String deviceId, @Field("env") String apiEnv,
                              @Field("phone_number") String phoneNumber);

    @FormUrlEncoded
    @POST("verify")
    Call<VerifyResponse> verify(@Field("env") String apiEnv, @Field("phone_number") String phoneNumber,
                                @Field("device_id") String deviceId, @Field("code") String code,
                                @Field("include_state") boolean includeState, @Field("debug") boolean debug);

    @FormUrlEncoded
    @POST("add_details")
    Call<AddDetailsResponse> addDetails(@Field("env") String apiEnv, @Field("token") String token,
                                        @Field("email_address") String email, @Field("name") String name,
                                        @Field("debug") boolean debug);

    /**
     * Answers with the updated user state; the privacy and terms fields take the document URLs
     * that UserState.Agreement lists.
     */
    @FormUrlEncoded
    @POST("accept_agreement")
    Call<UserStateResponse> acceptAgreement(@Field("env") String apiEnv, @Field("token") String token,
                                            @Field("privacy") String privacyPolicyURL, @Field("terms") String termsURL,
                                            @Field("without_confirmation") boolean withoutConfirmation,
                                            @Field("debug") boolean debug);

    /**
     * A GET has no form body, so every value, the token included, travels in the query string.
     */
    @GET("state")
    Call<GetStateResponse> getState(@Query("env") String apiEnv, @Query("lang") String language,
                                    @Query("token") String token, @Query("debug") boolean debug);

    /**
     * With Call<Void> the body is ignored, and only success or failure reaches the caller.
     */
    @FormUrlEncoded
    @POST("use_ticket")
    Call<Void> useTicket(@Field("env") String apiEnv, @Field("lang") String language, @Field("token") String token,
                         @Field("pass_id") String passId, @Field("lat") double lat, @Field("lng") double lng);

    /**
     * active_pass_ids is a single form field, so several ids must already be joined into one
     * string.
     */
    @FormUrlEncoded
    @POST("ticket_event")
    Call<Void> logTicketEvent(@Field("env") String apiEnv, @Field("token") String token,
                              @Field("event_type") String eventType, @Field("pass_id") String passId,
                              @Field("notes") String notes, @Field("lat") double lat, @Field("lng") double lng,
                              @Field("active_pass_ids") String activePassIds);
}
