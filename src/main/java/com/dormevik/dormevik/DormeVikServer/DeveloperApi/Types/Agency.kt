/*
 * Holds an agency's details and builds one from a raw agency by asserting that its id, name and
 * timezone are present and converting the nested location and alert records.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

class Agency(
    val agencyId: String,
    val agencyName: String,
    val logoUrl: String?,
    val timezone: String,
    val region: String?,
    val website: String?,
    val phoneNumber: String?,
    val email: String?,
    val location: Location?,
    val serviceAlerts: List<ServiceAlert>
) {
    companion object {
        /**
         * Throws NullPointerException if any required raw field is null; a null alert list becomes
         * an empty list.
         */
        @JvmStatic
        fun fromRaw(original: RawAgency) = Agency(
            agencyId = original.agencyId!!,
            agencyName = original.agencyName!!,
            logoUrl = original.logoUrl,
            timezone = original.timezone!!,
            region = original.region,
            website = original.website,
            phoneNumber = original.phoneNumber,
            email = original.email,
            location = original.location?.let { Location.fromRaw(it) },
            serviceAlerts = original.serviceAlerts?.map { ServiceAlert.fromRaw(it) } ?: emptyList()
        )
    }
}
