/*
 * Pairs a nullable success flag with a nullable message for replies.
 */
package api

data class CommonResponse(
    val success: Boolean?,
    val message: String?
)
