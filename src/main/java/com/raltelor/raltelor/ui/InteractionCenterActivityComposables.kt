/*
 * Keeps the notification screen's title and three button labels as lambdas created once in this
 * object. The RowScope ones fit button content slots and the title fits a plain slot.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object InteractionCenterActivityComposables {
    internal val titleText: @Composable () -> Unit = { Text("互动通知") }

    internal val backLabel: @Composable RowScope.() -> Unit = { Text("返回") }

    internal val markAllReadLabel: @Composable RowScope.() -> Unit = { Text("全部已读") }

    internal val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("加载更多") }
}
