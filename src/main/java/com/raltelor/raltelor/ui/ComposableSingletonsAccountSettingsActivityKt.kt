package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object `ComposableSingletons$AccountSettingsActivityKt` {
    /**
     * RowScope receiver matches a button's content slot; this label is the logout confirm action.
     */
    internal val `lambda$_1125260726`: @Composable RowScope.() -> Unit = { Text("退出") }

    internal val `lambda$1846527624`: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * Dialog body asking the user to confirm logging out.
     */
    internal val `lambda$1393271971`: @Composable () -> Unit = { Text("确定退出登录？") }

    internal val `lambda$641356692`: @Composable () -> Unit = { Text("设置") }

    /**
     * AutoMirrored flips the arrow when the layout direction is right-to-left.
     */
    internal val `lambda$1351405461`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
