package api

/**
 * Every field is nullable, so callers must handle posts with missing parts.
 */
data class Post(
    val id: Int? = null,
    val user_id: Int? = null,
    val username: String? = null,
    val avatar_url: String? = null,
    val content: String? = null,
    val media_list: List<MediaItem>? = null,
    val created_at: String? = null,
    val comment_count: Int? = null,
    val comments: List<Comment>? = null,
    val user_vote: Int? = null,  // 当前用户的投票状态
    val score: Int? = null       // 当前帖子的总分
)
