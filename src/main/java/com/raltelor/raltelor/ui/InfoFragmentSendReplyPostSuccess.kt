/*
 * Confirms the post reply with a short toast, then reloads the fragment's posts.
 */
package com.raltelor.raltelor.ui

import android.widget.Toast

internal class InfoFragmentSendReplyPostSuccess(
    private val fragment: InfoFragment
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(fragment.context, "已回复帖子", Toast.LENGTH_SHORT).show()
        fragment.loadPosts()
    }
}
