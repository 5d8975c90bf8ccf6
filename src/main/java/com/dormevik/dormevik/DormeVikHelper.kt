/*
 * Fire-and-forget reporting of a ticket event to the legacy API. Each report is tagged with the
 * user's token and environment, the last known location and the active passes.
 */
package com.dormevik.dormevik

import android.location.Location
import android.util.Log
import com.dormevik.dormevik.AccountConstants.Account
import com.dormevik.dormevik.DormeVikServer.APIResponse
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.DormeVikServer.DormeVikService
import com.dormevik.dormevik.ValidationTracking.Event
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object DormeVikHelper {
    private const val TAG = "DormeVikHelper"

    /** Uploads the event in the background; a failure is only logged. */
    fun logTicketEvent(
        event: Event,
        userID: Account.UserID,
        apiService: DormeVikService,
        lastLocation: Location?,
        activePasses: List<Pass>
    ) {
        // Empty parts are dropped before joining, so notes "", serial "A12" and group "g7" are
        // sent as "A12 g7".
        val notes = listOf(event.notes, event.serialNumber, event.groupId).filter { it.isNotEmpty() }.joinToString(" ")
        // A missing location is sent as 0.0, 0.0. Passes are sent as ids joined with commas, such
        // as "p1,p2", or as an empty string when there are none.
        apiService.logTicketEvent(
            userID.constants.apiEnv, userID.token, event.type.name, event.passId, notes,
            lastLocation?.latitude ?: 0.0, lastLocation?.longitude ?: 0.0,
            activePasses.joinToString(",") { it.passId }
        ).enqueue(APIResponse.Callback(object : Callback<Void> {
            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {}

            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                Log.d(TAG, "logTicketEvent failed: ${t?.message}")
            }
        }))
    }
}
