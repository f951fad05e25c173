/*
 * Adds a comment to a post as the session user, then on the main thread shows success and reloads
 * posts, or reports any exception.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.UserSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InfoFragmentSendReplyPost(
    private val postId: Int,
    private val content: String,
    private val fragment: InfoFragment
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ApiPostsRepository.addComment(postId, UserSession.getUserId(), content)

            // The success step is inside try, so a throw there also shows the failure toast.
            withContext(Dispatchers.Main) {
                InfoFragmentSendReplyPostSuccess(fragment).invoke()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                InfoFragmentSendReplyPostFailure(fragment, e).invoke()
            }
        }
    }
}
