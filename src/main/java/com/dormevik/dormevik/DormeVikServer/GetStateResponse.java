/*
 * Wraps the user_state object that the state call returns.
 */
package com.dormevik.dormevik.DormeVikServer;

import com.google.gson.annotations.Expose;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetStateResponse {
    @Expose
    public UserState user_state;

    /** A callback for callers that want no result. */
    public static Callback<GetStateResponse> EmptyCallback() {
        // Builds a new anonymous callback on each call; it drops both the answer and any failure
        // silently.
        return new Callback<GetStateResponse>() {
            @Override
            public void onResponse(Call<GetStateResponse> call, Response<GetStateResponse> response) { }

            @Override
            public void onFailure(Call<GetStateResponse> call, Throwable t) { }
        };
    }
}
