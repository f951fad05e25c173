/*
 * Short actor summary parsed by Gson; all fields are nullable, and user_id and avatar_url map to
 * camelCase.
 */
package api

import com.google.gson.annotations.SerializedName

data class InteractionActorPreview(
    @SerializedName("user_id") val userId: Int? = null,
    val nickname: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null
)
