/*
 * Holds fixed composable slots for the chat detail screen: a back arrow, the message field hint
 * and a send icon. Each is a single lambda that callers pass straight into slot parameters.
 */
package com.raltelor.raltelor.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChatScreenComposables {

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    val messageHint: @Composable () -> Unit = {
        Text("输入消息...")
    }

    /**
     * The white tint is fixed here, so this icon ignores the surrounding content color.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
}
