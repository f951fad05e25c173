/*
 * Holds one interaction notification as Gson reads it from JSON, each @SerializedName tying a
 * snake_case key to a Kotlin property. It records who acted (one actor, a preview list and an
 * actor count), who received it, which post, comment, reply or target it concerns, and its read
 * state, unread event count and timestamps.
 */
package api

import com.google.gson.annotations.SerializedName

/**
 * The property type is read from the event_type key, not from a key named type, and the timestamps
 * stay raw strings that this class never parses.
 */
data class InteractionNotification(
    val id: Long,
    @SerializedName("group_type") val groupType: String? = null,
    @SerializedName("event_type") val type: String? = null,
    @SerializedName("related_event_id") val relatedEventId: Long? = null,
    @SerializedName("actor_user_id") val actorUserId: Int? = null,
    @SerializedName("actor_nickname") val actorNickname: String? = null,
    @SerializedName("actor_avatar_url") val actorAvatarUrl: String? = null,
    @SerializedName("actors_preview") val actorsPreview: List<InteractionActorPreview> = emptyList(),
    @SerializedName("actor_count") val actorCount: Int = 0,
    @SerializedName("receiver_user_id") val receiverUserId: Int? = null,
    @SerializedName("post_id") val postId: Int? = null,
    @SerializedName("comment_id") val commentId: Int? = null,
    @SerializedName("reply_id") val replyId: Int? = null,
    @SerializedName("target_type") val targetType: String? = null,
    @SerializedName("target_id") val targetId: Int? = null,
    @SerializedName("content_preview") val contentPreview: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("unread_event_count") val unreadEventCount: Int = 0,
    @SerializedName("last_event_at") val lastEventAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("target_url") val targetUrl: String? = null
)
