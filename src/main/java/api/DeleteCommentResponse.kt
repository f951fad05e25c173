/*
 * Reports a deletion's outcome through a nullable success flag and message.
 */
package api

data class DeleteCommentResponse(
    val success: Boolean?,
    val message: String?
)
