/*
 * Holds a posts reply: success flag, plus nullable message, page count and posts.
 */
package api

data class PostsResponse(
    val success: Boolean,
    val message: String?,
    val total_pages: Int?,
    val posts: List<Post>?
)
