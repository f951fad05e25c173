/*
 * Reply holding a status and a message, either of which may be null.
 */
package api

data class AddPostResponse(
    val status: String?,
    val message: String?
)
