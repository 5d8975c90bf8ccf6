/*
 * Supplies ephemeral keys to Stripe's customer session. It requests one from the app's server for
 * the API version Stripe names and passes the raw response body to the listener. Three cases
 * report onKeyUpdateFailure instead: no ready account, an unsuccessful or empty response, or a
 * transport failure.
 */
package com.dormevik.dormevik.stripe

import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gets the customer's Stripe ephemeral key from the app's server.
 */
class TtEphemeralKeyProvider : EphemeralKeyProvider {
    override fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener) {
        // stripeEphemeralKey needs a logged-in account
        if (!DormeVik.getInstance().accountStore.accountReady()) {
            // Code 0 marks a failure without an HTTP status, here and for transport errors below.
            keyUpdateListener.onKeyUpdateFailure(0, "login missing")
            return
        }
        DormeVik.getInstance().stripeEphemeralKey(apiVersion).enqueue(APIResponse.Callback(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // body.string() reads the whole body into memory and can be called only once.
                    keyUpdateListener.onKeyUpdate(body.string())
                } else {
                    keyUpdateListener.onKeyUpdateFailure(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                keyUpdateListener.onKeyUpdateFailure(0, t.message ?: t.toString())
            }
        }))
    }
}
