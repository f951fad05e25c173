/*
 * Supplies the user-profile screen's title, back and overflow icons, two action texts and a
 * message button label as lambdas created once in this object and reused across recompositions.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object UserProfileActivityComposables {
    internal val titleText: @Composable () -> Unit = { Text("用户资料") }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    /**
     * MoreVert is the vertical three-dot icon, and accessibility services read its content
     * description.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "更多操作")
    }

    internal val blockUserText: @Composable () -> Unit = { Text("拉黑此用户") }

    internal val reportUserText: @Composable () -> Unit = { Text("投诉该用户") }

    /**
     * The explicit 14sp size makes this label differ from the default size the other texts
     * inherit.
     */
    internal val messageLabel: @Composable RowScope.() -> Unit = { Text("私信", fontSize = 14.sp) }
}
