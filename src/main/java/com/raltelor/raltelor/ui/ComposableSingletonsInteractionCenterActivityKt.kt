package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object `ComposableSingletons$InteractionCenterActivityKt` {
    internal val `lambda$210327686`: @Composable () -> Unit = { Text("互动通知") }

    /**
     * Back action as a text button; RowScope matches a button's content slot.
     */
    internal val `lambda$_236709273`: @Composable RowScope.() -> Unit = { Text("返回") }

    /**
     * Label for marking every notification as read.
     */
    internal val `lambda$_1546261741`: @Composable RowScope.() -> Unit = { Text("全部已读") }

    /**
     * Label for loading the next batch of notifications.
     */
    internal val `lambda$42003337`: @Composable RowScope.() -> Unit = { Text("加载更多") }
}
