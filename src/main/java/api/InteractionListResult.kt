/*
 * One page of notifications with its next-page cursor; items default to an empty list rather than
 * null.
 */
package api

data class InteractionListResult(
    val items: List<InteractionNotification> = emptyList(),
    val nextCursorTime: String? = null,
    val nextCursorId: Long? = null
)
