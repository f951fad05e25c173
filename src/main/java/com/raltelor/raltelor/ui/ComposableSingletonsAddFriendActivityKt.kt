package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object `ComposableSingletons$AddFriendActivityKt` {
    internal val `lambda$1356709535`: @Composable () -> Unit = { Text("添加好友") }

    internal val `lambda$_607883330`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    /**
     * Hint text for searching by nickname or user ID; a plain () -> Unit, not RowScope.
     */
    internal val `lambda$_1291757952`: @Composable () -> Unit = { Text("输入昵称或用户ID搜索") }

    internal val `lambda$1281405014`: @Composable RowScope.() -> Unit = { Text("搜索") }

    /**
     * fontSize overrides only the size of the surrounding text style, fixing this label at 14.sp.
     */
    internal val `lambda$_1237078983`: @Composable RowScope.() -> Unit = { Text("添加", fontSize = 14.sp) }

    /**
     * AddFriendScreen is called with no arguments, so it must be callable that way.
     */
    internal val `lambda$_1624488437`: @Composable () -> Unit = { AddFriendScreen() }
}
