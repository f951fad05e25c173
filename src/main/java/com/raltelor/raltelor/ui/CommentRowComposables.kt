/*
 * Groups the comment delete-confirmation dialog's title, message and two button labels as lambdas
 * built once, kept in one object so recomposition reuses them.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object CommentRowComposables {
    /**
     * The error color is read from MaterialTheme when the lambda runs, so a cached lambda still
     * follows the current theme.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val dialogTitle: @Composable () -> Unit = { Text("提示", fontWeight = FontWeight.Bold) }

    internal val deleteConfirmText: @Composable () -> Unit = { Text("确认删除这条评论？此操作无法撤销。") }
}
