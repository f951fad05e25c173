/*
 * Deletes a post on the IO dispatcher and toasts the outcome, restoring postsState to previousList
 * whenever deletion does not succeed.
 */
package com.raltelor.raltelor.ui

import android.widget.Toast
import api.Post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InfoFragment.handleDeletePost(postId: Int, previousList: List<Post>) {
    val result = withContext(Dispatchers.IO) { deletePostResult(postId) }
    result.onSuccess { ok ->
        if (ok) {
            Toast.makeText(context, "已删除帖子", Toast.LENGTH_SHORT).show()
        } else {
            // Success with false still restores the list.
            postsState.value = previousList
            Toast.makeText(context, "服务器删除失败", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        postsState.value = previousList
        // Shows the exception's message if it has one.
        Toast.makeText(context, it.message ?: "删除失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
