/*
 * Holds three empty-state messages for lazy lists. Each is a 16dp-padded text in the
 * onSurfaceVariant color, built once in this object and passed as a lazy item's content.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object InfoFragmentComposables {
    internal val postsEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text("这里还没有内容，快去发布内容吧！", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Same text, padding and color as postsEmptyText but a separate lambda, so either message can
     * change without affecting the other.
     */
    internal val likesEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text("这里还没有内容，快去发布内容吧！", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val ordersEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text("暂无订单", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
