/*
 * Supplies the message list screen's composable slots as lambdas held by one object: texts, icons
 * and a top bar built from them. The top bar keeps a remembered expanded flag. The action button
 * flips it, dismissing the menu clears it, and each menu item clears it before starting its
 * activity from the composition's context. Zero window insets stop the bar from adding its own
 * system-bar padding. The comment and like icons carry fixed tints.
 */
package com.raltelor.raltelor.ui.list

import android.content.Intent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raltelor.raltelor.ui.AddFriendActivity
import com.raltelor.raltelor.ui.ContactsActivity

internal object MessageListScreenComposables {

    val titleText: @Composable () -> Unit = {
        Text("消息")
    }

    /**
     * Serves as the content of the top bar's action button, whose click toggles the dropdown menu.
     */
    val moreActionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = "更多操作"
        )
    }

    val addFriendText: @Composable () -> Unit = {
        Text("添加朋友")
    }

    val contactsText: @Composable () -> Unit = {
        Text("通讯录")
    }

    // Top bar with a menu leading to the add-friend and contacts screens
    val topBar: @Composable () -> Unit = {
        val expanded = remember { mutableStateOf(false) }
        val context = LocalContext.current

        TopAppBar(
            title = titleText,
            actions = {
                IconButton(
                    onClick = { expanded.value = !expanded.value },
                    content = moreActionsIcon
                )
                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false }
                ) {
                    // Resetting the flag before starting the activity keeps the menu from being
                    // open on return while this bar stays in composition.
                    DropdownMenuItem(
                        text = addFriendText,
                        onClick = {
                            expanded.value = false
                            context.startActivity(Intent(context, AddFriendActivity::class.java))
                        }
                    )
                    // Follows the same pattern as the add-friend item, opening the contacts screen
                    // instead.
                    DropdownMenuItem(
                        text = contactsText,
                        onClick = {
                            expanded.value = false
                            context.startActivity(Intent(context, ContactsActivity::class.java))
                        }
                    )
                }
            },
            windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
        )
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it
     * and any label must come from nearby content.
     */
    val commentsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChatBubble,
            contentDescription = null,
            tint = Color(0xFF2563EB)
        )
    }

    val likesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            tint = Color(0xFFE53935)
        )
    }
}
