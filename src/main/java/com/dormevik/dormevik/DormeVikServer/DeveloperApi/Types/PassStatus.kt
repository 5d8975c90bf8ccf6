/*
 * Lists the states a pass can be in; Gson reads and writes each constant by the lowercase
 * snake_case string given in its SerializedName.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

import com.google.gson.annotations.SerializedName

enum class PassStatus {
    @SerializedName("active") ACTIVE,
    @SerializedName("invalid") INVALID,
    @SerializedName("active_on_another_device") ACTIVE_ON_ANOTHER_DEVICE,
    @SerializedName("expired") EXPIRED,
    @SerializedName("refunded") REFUNDED,
    @SerializedName("fare_capped") FARE_CAPPED,
    @SerializedName("unactivated") UNACTIVATED,
    @SerializedName("stale_ticket") STALE_TICKET,
}
