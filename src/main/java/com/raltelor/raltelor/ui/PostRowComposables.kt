/*
 * Holds the post delete dialog's title, message and two button labels, plus a collapse-comments
 * label and media play and close icons. Each is built once in this object so recomposition passes
 * the same lambda instances.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object PostRowComposables {
    /**
     * The error color is taken from the current MaterialTheme each time the lambda composes, not
     * fixed when the lambda is cached.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val dialogTitle: @Composable () -> Unit = { Text("提示", fontWeight = FontWeight.Bold) }

    internal val deleteConfirmText: @Composable () -> Unit = { Text("确认删除此帖子吗？此操作无法撤销。") }

    /**
     * The primary color at 12sp makes this label smaller than deleteLabel and cancelLabel, which
     * use the default text size.
     */
    internal val collapseCommentsLabel: @Composable RowScope.() -> Unit = {
        Text("收起评论", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }

    /**
     * Same padding and tint as the post-detail icons. These content descriptions are what screen
     * readers announce for this icon and the close icon.
     */
    internal val playIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = "Play Video", modifier = Modifier.padding(8.dp), tint = Color.White)
    }

    internal val closePreviewIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close Preview", modifier = Modifier.padding(10.dp), tint = Color.White)
    }
}
