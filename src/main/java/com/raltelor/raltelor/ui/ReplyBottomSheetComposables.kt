package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object ReplyBottomSheetComposables {
    /**
     * Hint asking for the reply content; it ends in a single ellipsis character.
     */
    internal val replyHint: @Composable () -> Unit = { Text("输入回复内容…") }

    /**
     * Send label; RowScope matches a button's content slot.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit = { Text("发送") }
}
