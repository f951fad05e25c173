/*
 * Holds one comment's data; every field is nullable, and replies nest further Comment objects
 * recursively.
 */
package api

data class Comment(
    val id: Int? = null,
    val user_id: Int? = null,
    val username: String? = null,
    val avatar_url: String? = null,
    val content: String? = null,
    val created_at: String? = null,
    val score: Int? = 0,
    val user_vote: Int? = 0,
    val replies: List<Comment>? = emptyList()
)
