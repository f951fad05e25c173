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
object `ComposableSingletons$PostRowKt` {
    /**
     * Same error-colored delete label as the comment dialog, but a separate instance; edit both to
     * keep them matching.
     */
    internal val `lambda$1936349391`: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_199533811`: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val `lambda$_1927773144`: @Composable () -> Unit = { Text("提示", fontWeight = FontWeight.Bold) }

    /**
     * Confirms deleting the post and warns that this cannot be undone.
     */
    internal val `lambda$_848231097`: @Composable () -> Unit = { Text("确认删除此帖子吗？此操作无法撤销。") }

    /**
     * Collapse-comments label in the primary color at a fixed 12.sp.
     */
    internal val `lambda$396114544`: @Composable RowScope.() -> Unit = {
        Text("收起评论", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }

    /**
     * Screen readers announce these English descriptions; both icons use a fixed white tint.
     */
    internal val `lambda$2103647841`: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = "Play Video", modifier = Modifier.padding(8.dp), tint = Color.White)
    }

    internal val `lambda$_1419011686`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close Preview", modifier = Modifier.padding(10.dp), tint = Color.White)
    }
}
