/*
 * Collects the post-detail screen's title, back icon, comment hint, retry label, empty-comments
 * item and media overlay icons as lambdas built once in a singleton. Their receivers decide where
 * each fits: plain for slots such as a title or hint, RowScope for button content, LazyItemScope
 * for a lazy list item.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object PostDetailActivityComposables {
    internal val titleText: @Composable () -> Unit = { Text("帖子详情") }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    /**
     * The padding is on the hint text itself, so it is inset 16dp horizontally and 12dp vertically
     * inside whatever slot shows it.
     */
    internal val commentHint: @Composable () -> Unit = {
        Text("说点什么...", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = Color.Gray)
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = { Text("重试") }

    /**
     * Fills the available width and centers the message, with 24dp of padding above and below.
     */
    internal val noCommentsItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("还没有评论，来抢沙发吧", color = Color.Gray)
        }
    }

    /**
     * The white tint and 8dp padding are fixed here, so the icon stays white whatever the theme.
     * The close icon below uses 10dp padding.
     */
    internal val playIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = "播放视频", modifier = Modifier.padding(8.dp), tint = Color.White)
    }

    internal val closePreviewIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "关闭预览", modifier = Modifier.padding(10.dp), tint = Color.White)
    }
}
