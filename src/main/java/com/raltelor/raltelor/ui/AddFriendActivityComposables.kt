/*
 * Supplies the add-friend screen's title, back icon, search hint, button labels and a whole-screen
 * entry as lambdas created once when the object initializes. Callers that pass them as slot
 * parameters hand Compose the same instance each time.
 */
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
object AddFriendActivityComposables {
    internal val titleText: @Composable () -> Unit = { Text("添加好友") }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    internal val searchHint: @Composable () -> Unit = { Text("输入昵称或用户ID搜索") }

    internal val searchLabel: @Composable RowScope.() -> Unit = { Text("搜索") }

    /**
     * Only this label sets its size explicitly to 14sp, while the other texts take their size from
     * the surrounding text style.
     */
    internal val addLabel: @Composable RowScope.() -> Unit = { Text("添加", fontSize = 14.sp) }

    internal val addFriendScreen: @Composable () -> Unit = { AddFriendScreen() }
}
