// Part of the stand-in server for the app's hosts (api.example, ...), used for local runs and tests only.
package stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray

/*
 * Likes and comments notifications for the app's InteractionService, made from the events the forum
 * endpoints record in InteractionData. Every call needs header x-session-id (else HTTP 401
 * {"success":false,"message":"登录已过期，请重新登录"}).
 * Groups: "likes" (event "like"; likes of one post/comment/reply make one notification) and
 * "comments" (events "comment" and "reply"; one notification each). A notification's id is its
 * latest event's id.
 *
 * Host api.example:
 *   GET  /interactions/summary -> {success, total_unread_count, likes_unread_count, comments_unread_count}
 *                                 (unread events)
 *   GET  /interactions?group=likes|comments&limit=20[&cursor_time=&cursor_id=]
 *        -> {success, items:[InteractionNotification], next_cursor_time, next_cursor_id}; latest
 *           first; the cursors (last item's last_event_at and id) are given only when more follow.
 *   POST /interactions/read {ids:[id]} or {group_type, mark_all:true} (mark_all without group_type: all)
 *        -> {success, total_unread_count, likes_unread_count, comments_unread_count}
 *   GET  /push/device_tokens   -> {success, tokens:[…]}: the device tokens the app uploaded for this
 *                                 user (POST /api/auth/device_token). For local runs and tests only:
 *                                 stands in for the push console's device list.
 */
object Interactions : Module {
    private const val API = "api.example"

    private class Notice(val group: String, val events: List<InteractionEvent>) {
        val last get() = events.last()
        val id get() = last.id
    }

    override fun handle(r: Req): MockResponse? {
        if (r.host != API || !(r.path.startsWith("/interactions") || r.path == "/push/device_tokens")) return null
        val u = r.sessionUser() ?: return notSignedIn()
        return when {
            r.on("GET", API, "/interactions/summary") -> json(200, counts(u.id))
            r.on("GET", API, "/interactions") -> list(u.id, r)
            r.on("POST", API, "/interactions/read") -> read(u.id, r)
            r.on("GET", API, "/push/device_tokens") -> json(200, mapOf("success" to true, "tokens" to Store.deviceTokens(u.id)))
            else -> null
        }
    }

    private fun groupOf(type: String) = if (type == "like") "likes" else "comments"

    /** The user's notifications, latest first. Call inside Store.locked. */
    private fun notices(userId: Int): List<Notice> {
        val mine = InteractionData.events.filter { it.toUserId == userId }
        val likes = mine.filter { it.type == "like" }
            .groupBy { Triple(it.postId, it.commentId, it.replyId) }.values
            .map { Notice("likes", it.sortedBy { e -> e.id }) }
        val comments = mine.filter { it.type != "like" }.map { Notice("comments", listOf(it)) }
        return (likes + comments).sortedWith(compareByDescending<Notice> { it.last.createdAt }.thenByDescending { it.id })
    }

    private fun counts(userId: Int): Map<String, Any> = Store.locked {
        val unread = InteractionData.events.filter { it.toUserId == userId && !it.read }
        val likes = unread.count { it.type == "like" }
        mapOf(
            "success" to true,
            "total_unread_count" to unread.size,
            "likes_unread_count" to likes,
            "comments_unread_count" to unread.size - likes,
        )
    }

    private fun toJson(n: Notice, userId: Int): Map<String, Any?> {
        val e = n.last
        val actors = n.events.reversed().map { it.actorUserId }.distinct()
        fun actor(id: Int) = Store.user(id)
        return mapOf(
            "id" to n.id,
            "group_type" to n.group,
            "event_type" to e.type,
            "related_event_id" to n.events.first().id,
            "actor_user_id" to e.actorUserId,
            "actor_nickname" to (actor(e.actorUserId)?.nicheng ?: "未知用户"),
            "actor_avatar_url" to (actor(e.actorUserId)?.avatarUrl ?: DEFAULT_AVATAR),
            "actors_preview" to JSONArray(actors.take(3).map {
                mapOf("user_id" to it, "nickname" to (actor(it)?.nicheng ?: "未知用户"), "avatar_url" to (actor(it)?.avatarUrl ?: DEFAULT_AVATAR))
            }),
            "actor_count" to actors.size,
            "receiver_user_id" to userId,
            "post_id" to e.postId,
            "comment_id" to e.commentId,
            "reply_id" to e.replyId,
            "target_type" to when { e.replyId != null -> "reply"; e.commentId != null -> "comment"; else -> "post" },
            "target_id" to (e.replyId ?: e.commentId ?: e.postId),
            "content_preview" to e.preview,
            "is_read" to n.events.all { it.read },
            "unread_event_count" to n.events.count { !it.read },
            "last_event_at" to e.createdAt,
            "created_at" to n.events.first().createdAt,
            "updated_at" to e.createdAt,
        )
    }

    private fun list(userId: Int, r: Req): MockResponse {
        val group = r.query["group"] ?: "comments"
        val limit = (r.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val cursorTime = r.query["cursor_time"]?.takeIf { it.isNotEmpty() }
        val cursorId = r.query["cursor_id"]?.toLongOrNull()
        return Store.locked {
            val after = notices(userId).filter { it.group == group }.filter { n ->
                cursorTime == null || cursorId == null ||
                    n.last.createdAt < cursorTime || (n.last.createdAt == cursorTime && n.id < cursorId)
            }
            val page = after.take(limit)
            val more = after.size > limit
            json(200, mapOf(
                "success" to true,
                "items" to JSONArray(page.map { toJson(it, userId) }),
                "next_cursor_time" to if (more) page.last().last.createdAt else null,
                "next_cursor_id" to if (more) page.last().id else null,
            ))
        }
    }

    private fun read(userId: Int, r: Req): MockResponse {
        val body = r.json
        val ids = body?.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getLong(it) } }.orEmpty().toSet()
        val group = body?.optString("group_type", "")?.takeIf { it.isNotEmpty() }
        val all = body?.optBoolean("mark_all", false) == true
        Store.locked {
            if (all) {
                InteractionData.events.filter { it.toUserId == userId && (group == null || groupOf(it.type) == group) }.forEach { it.read = true }
            } else {
                notices(userId).filter { it.id in ids }.forEach { n -> n.events.forEach { it.read = true } }
            }
        }
        return json(200, counts(userId))
    }
}
