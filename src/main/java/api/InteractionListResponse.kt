/*
 * Raw page reply parsed by Gson: a success flag, an optional message, the items, and the cursor
 * time and id for the next page.
 */
package api

import com.google.gson.annotations.SerializedName

data class InteractionListResponse(
    val success: Boolean = false,
    val message: String? = null,
    val items: List<InteractionNotification>? = null,
    @SerializedName("next_cursor_time") val nextCursorTime: String? = null,
    @SerializedName("next_cursor_id") val nextCursorId: Long? = null
)
