/*
 * Log upload payload; userId is serialized under the JSON key user_id.
 */
package api

import com.squareup.moshi.Json

data class AppLogUploadRequest(
    val log: String,
    @Json(name = "user_id") val userId: String,
)
