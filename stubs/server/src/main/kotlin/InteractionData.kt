// Part of the stand-in server for the app's hosts (api.example, ...), used for local runs and tests only.
package stub

/** A like or comment/reply that one user made on another user's post or comment. */
data class InteractionEvent(
    val id: Long,
    val toUserId: Int,
    val actorUserId: Int,
    /** "like", "comment" or "reply". */
    val type: String,
    val postId: Int,
    val commentId: Int?,
    val replyId: Int?,
    val preview: String,
    val createdAt: String,
    var read: Boolean = false,
)

/** Interactions in memory, made by the forum endpoints when one user acts on another's content. */
object InteractionData {
    val events = ArrayList<InteractionEvent>()
    private var nextId = 1L

    /** Records an interaction for [toUserId]; nothing when users act on their own content. */
    fun record(toUserId: Int, actorUserId: Int, type: String, postId: Int, commentId: Int?, replyId: Int?, preview: String) = Store.locked {
        if (toUserId != actorUserId) {
            events.add(InteractionEvent(nextId++, toUserId, actorUserId, type, postId, commentId, replyId, preview, ForumData.now()))
        }
    }
}
