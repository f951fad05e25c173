package com.raltelor.raltelor.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the profile screens (titles, back icons and dialog buttons)
@Suppress("ClassName", "ObjectPropertyName")
object `ComposableSingletons$MyProfileActivityKt` {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can go
     * straight into a Button or TextButton. "确定" is the confirm label.
     */
    internal val `lambda$_1049297191`: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定"
        )
    }

    /**
     * Each lambda lives in an object property, so it is built once and keeps the same identity
     * across recompositions. Passing it as a slot does not by itself force the caller to
     * recompose.
     */
    internal val `lambda$379117810`: @Composable () -> Unit = {
        Text(
            text = "提示"
        )
    }

    internal val `lambda$_209357749`: @Composable () -> Unit = {
        Text("个人资料")
    }

    /**
     * Accessibility services read contentDescription aloud. Each back icon is its own instance, so
     * changing this label leaves the other screens' back icons unchanged.
     */
    internal val `lambda$_1717365526`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val `lambda$1304137788`: @Composable () -> Unit = {
        Text("编辑昵称")
    }

    internal val `lambda$_623384195`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Every save label is a separate value, so editing one does not change the save buttons
     * elsewhere.
     */
    internal val `lambda$_461651502`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val `lambda$307465723`: @Composable () -> Unit = {
        Text("昵称")
    }

    internal val `lambda$_1402073326`: @Composable () -> Unit = {
        Text("编辑简介")
    }

    internal val `lambda$912077105`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val `lambda$_705775684`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val `lambda$467848201`: @Composable () -> Unit = {
        Text("性别")
    }

    internal val `lambda$_1491697270`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val `lambda$_821138657`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val `lambda$904068301`: @Composable () -> Unit = {
        Text("编辑生日")
    }

    internal val `lambda$_1023453682`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val `lambda$_861720989`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    // Cancel button of the dialog, dark gray text
    internal val `lambda$786976142`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF333333)
        )
    }

    internal val `lambda$_75437193`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }
}
