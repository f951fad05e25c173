/*
 * Sends a reply to a comment as the session user, then on the main thread shows success and
 * reloads posts, or reports any exception.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.UserSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InfoFragmentSendReplyComment(
    private val commentId: Int,
    private val content: String,
    private val fragment: InfoFragment
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ApiPostsRepository.addReply(commentId, UserSession.getUserId(), content)

            // The success handler sits inside try, so its exceptions also reach the failure toast.
            withContext(Dispatchers.Main) {
                InfoFragmentSendReplyCommentSuccess(fragment).invoke()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                InfoFragmentSendReplyCommentFailure(fragment, e).invoke()
            }
        }
    }
}
