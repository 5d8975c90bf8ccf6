/*
 * Holds the LiveData that the redemption screens observe and runs two server calls. fetchDetails
 * looks a link up and publishes it in details; redeem sets success. Both set working for the
 * duration of the call and clear error first, and a failure ends up in error.
 */
package com.dormevik.dormevik.redemption

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawRedemptionLinkInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** State shared by the redemption screens of one RedemptionActivity. */
class RedemptionViewModel : ViewModel() {
    /**
     * details is null when the response had no body, which is what Retrofit returns for an
     * unsuccessful response.
     */
    class LinkDetails(val link: String, val details: RawRedemptionLinkInfo?)

    val working = MutableLiveData(false)
    val error = MutableLiveData<Throwable?>(null)
    val details = MutableLiveData<LinkDetails?>(null)
    val success = MutableLiveData(false)

    fun redemptionLinkEdited() {
        error.value = null
    }

    fun fetchDetails(link: String) {
        // A blank link sends no request and leaves every value unchanged.
        if (link.isBlank()) return
        working.value = true
        error.value = null
        DormeVik.getInstance().getRedemptionLink(link.trim(), object : Callback<RawRedemptionLinkInfo> {
            override fun onResponse(call: Call<RawRedemptionLinkInfo>?, response: Response<RawRedemptionLinkInfo>) {
                working.value = false
                // The trimmed link is stored with the body, and working is reset first, so
                // observers see the end of loading.
                details.value = LinkDetails(link.trim(), response.body())
            }

            override fun onFailure(call: Call<RawRedemptionLinkInfo>?, t: Throwable) {
                working.value = false
                error.value = t
            }
        })
    }

    fun redeem(link: String) {
        working.value = true
        error.value = null
        DormeVik.getInstance().redeemLink(link.trim(), object : Callback<APIResponse> {
            override fun onResponse(call: Call<APIResponse>?, response: Response<APIResponse>) {
                working.value = false
                // success becomes true for any response reaching this callback, without its body
                // being read.
                success.value = true
            }

            override fun onFailure(call: Call<APIResponse>?, t: Throwable) {
                working.value = false
                error.value = t
            }
        })
    }
}
