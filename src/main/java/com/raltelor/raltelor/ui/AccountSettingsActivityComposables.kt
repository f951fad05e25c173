/*
 * Holds the account-settings screen's fixed labels, title and back icon as lambdas stored in a
 * singleton, so each is built once on first access and Compose gets the same instance on every
 * recomposition.
 */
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
object AccountSettingsActivityComposables {
    internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("退出") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val logoutConfirmText: @Composable () -> Unit = { Text("确定退出登录？") }

    internal val titleText: @Composable () -> Unit = { Text("设置") }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce the
     * content description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
