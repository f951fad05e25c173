/*
 * Request body pairing a user id with a latitude and longitude.
 */
package api

import com.squareup.moshi.Json

data class LocationUploadRequest(
    @Json(name = "user_id") val userId: String,
    val latitude: Double,
    val longitude: Double,
)
