/*
 * Carries the outcome of a vote; every field may be null, and new_vote keeps its snake_case name.
 */
package api

data class VoteResponse(
    val status: String?,
    val message: String?,
    val score: Int?,
    val new_vote: Int?
)
