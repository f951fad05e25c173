/*
 * Shows a short network-error toast with the exception message after commenting on a post fails.
 */
package com.raltelor.raltelor.ui

import android.widget.Toast

internal class InfoFragmentSendReplyPostFailure(
    private val fragment: InfoFragment,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(fragment.context, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
