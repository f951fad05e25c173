/*
 * Votes on a post off the main thread, then refreshes the visible section or toasts the error.
 */
package com.raltelor.raltelor.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InfoFragment.handleVote(postId: Int, uid: String, value: Int) {
    val result = withContext(Dispatchers.IO) { votePostResult(postId, uid, value) }
    result.onSuccess {
        // Other section values skip reloading, and the returned counts go unused.
        when (selectedSectionState.value) {
            0 -> loadPosts()
            1 -> loadLikes()
        }
    }.onFailure {
        Toast.makeText(context, it.message ?: "投票失败", Toast.LENGTH_SHORT).show()
    }
}
