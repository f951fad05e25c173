package api

/**
 * success must always be given; message and post may both be null.
 */
data class PostDetailResponse(
    val success: Boolean,
    val message: String?,
    val post: Post?
)
