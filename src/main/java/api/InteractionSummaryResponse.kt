/*
 * Server reply carrying a success flag, an optional message, and unread counts: a total plus
 * separate likes and comments counts.
 */
package api

import com.google.gson.annotations.SerializedName

data class InteractionSummaryResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("total_unread_count")
    val totalUnreadCount: Int = 0,
    @SerializedName("likes_unread_count")
    val likesUnreadCount: Int = 0,
    @SerializedName("comments_unread_count")
    val commentsUnreadCount: Int = 0
)
