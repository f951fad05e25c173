/*
 * Confirms the comment reply with a short toast, then reloads the fragment's posts.
 */
package com.raltelor.raltelor.ui

import android.widget.Toast

internal class InfoFragmentSendReplyCommentSuccess(
    private val fragment: InfoFragment
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(fragment.context, "回复成功", Toast.LENGTH_SHORT).show()
        fragment.loadPosts()
    }
}
