// Part of the stand-in server for the app's hosts (forum.example, ...), used for local runs and tests only.
package stub

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A media item of a post: an uploaded image or video (with its poster image for a video). */
data class PostMedia(val url: String, val type: String, val posterUrl: String? = null)

data class ForumPost(
    val id: Int,
    val userId: Int,
    var content: String,
    val media: List<PostMedia>,
    val createdAt: String,
    /** "published" or "pending" (held for review). */
    var status: String = "published",
    var deleted: Boolean = false,
)

data class ForumComment(val id: Int, val postId: Int, val userId: Int, val content: String, val createdAt: String, var deleted: Boolean = false)

data class ForumReply(val id: Int, val commentId: Int, val userId: Int, val content: String, val createdAt: String, var deleted: Boolean = false)

/**
 * Posts, comments, replies and votes in memory. Modules that add posts (uploads), read them
 * (forum, profiles) or vote share this one store; use it inside `Store.locked { }`.
 */
object ForumData {
    val posts = LinkedHashMap<Int, ForumPost>()
    val comments = LinkedHashMap<Int, ForumComment>()
    val replies = LinkedHashMap<Int, ForumReply>()
    /** Votes: (user id, "post"|"comment", target id) -> +1 or -1. */
    val votes = HashMap<Triple<Int, String, Int>, Int>()
    private var nextPostId = 1
    /** Comments and replies take their ids from this one sequence, so a comment id names one of them. */
    private var nextCommentId = 1

    fun now(): String = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    fun addPost(userId: Int, content: String, media: List<PostMedia>, status: String = "published"): ForumPost = Store.locked {
        ForumPost(nextPostId++, userId, content, media, now(), status).also { posts[it.id] = it }
    }

    fun addComment(postId: Int, userId: Int, content: String): ForumComment = Store.locked {
        ForumComment(nextCommentId++, postId, userId, content, now()).also { comments[it.id] = it }
    }

    fun addReply(commentId: Int, userId: Int, content: String): ForumReply = Store.locked {
        ForumReply(nextCommentId++, commentId, userId, content, now()).also { replies[it.id] = it }
    }

    /** Sum of the votes on a post or comment. */
    fun score(kind: String, id: Int): Int = Store.locked { votes.entries.filter { it.key.second == kind && it.key.third == id }.sumOf { it.value } }
}
