/*
 * Supplies fixed Chinese labels, titles and back-arrow icons as composable lambda values for the
 * profile editing screens to pass into Material slots. The lambdas typed RowScope.() -> Unit match
 * button content slots, which lay their children out in a row. The plain () -> Unit lambdas suit
 * title, navigation icon and label slots. Every val is built once, when the object is first
 * accessed, so callers reuse the same lambda instance on each recomposition.
 */
package com.raltelor.raltelor.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the profile screens (titles, back icons and dialog buttons)
object MyProfileScreenComposables {

    /**
     * The RowScope receiver lets this confirm text go straight into a button's content slot.
     */
    internal val alertConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定"
        )
    }

    internal val alertTitle: @Composable () -> Unit = {
        Text(
            text = "提示"
        )
    }

    internal val profileTitle: @Composable () -> Unit = {
        Text("个人资料")
    }

    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts, and accessibility
     * services announce the contentDescription "返回" (back).
     */
    internal val profileBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val nicknameTitle: @Composable () -> Unit = {
        Text("编辑昵称")
    }

    /**
     * Same icon as profileBackIcon, but held as its own lambda instance.
     */
    internal val nicknameBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val nicknameSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    /**
     * With no RowScope receiver, this cannot be passed where button row content is required.
     */
    internal val nicknameFieldLabel: @Composable () -> Unit = {
        Text("昵称")
    }

    internal val bioTitle: @Composable () -> Unit = {
        Text("编辑简介")
    }

    internal val bioBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val bioSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val genderTitle: @Composable () -> Unit = {
        Text("性别")
    }

    internal val genderBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val genderSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    internal val birthdayTitle: @Composable () -> Unit = {
        Text("编辑生日")
    }

    internal val birthdayBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val birthdaySaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }

    // Cancel button of the dialog, dark gray text
    internal val birthdayCancelButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF333333)
        )
    }

    /**
     * Same text as birthdaySaveLabel. Unlike birthdayCancelButton it sets no color, so the text
     * takes the surrounding content color.
     */
    internal val birthdaySaveButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存"
        )
    }
}
