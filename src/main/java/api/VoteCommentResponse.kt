/*
 * Carries the outcome of a comment vote; every field may be null.
 */
package api

data class VoteCommentResponse(
    val status: String?,
    val message: String?,
    val score: Int?,
    val newVote: Int?
)
