/*
 * Gives a located community's name, id and type with province, city, district and street.
 */
package api

import com.squareup.moshi.Json

/**
 * Every field defaults to null; Json names map community keys.
 */
data class CurrentLocationResponse(
    val success: Boolean? = null,
    val message: String? = null,
    @Json(name = "community_name") val communityName: String? = null,
    @Json(name = "community_id") val communityId: Long? = null,
    @Json(name = "community_type") val communityType: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val street: String? = null
)
