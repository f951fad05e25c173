/*
 * Renders chat rows by index from a list of display items: a time entry becomes a small centred
 * grey label, and a message becomes a MessageBubble. ChatItem wraps its single item in a
 * one-element list and invokes the renderer at index 0 within the caller's LazyItemScope.
 */
package com.raltelor.raltelor.ui.detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.ChatDisplayItem

/**
 * One row of the chat list: a time header or a message bubble.
 */
@Composable
fun LazyItemScope.ChatItem(item: ChatDisplayItem, chatManager: ChatManager, otherUserId: Int) {
    ChatScreenItemContent(listOf(item), chatManager, otherUserId)(this, 0)
}

private class ChatScreenItemContent(
    private val items: List<ChatDisplayItem>,
    private val chatManager: ChatManager,
    private val otherUserId: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The when covers both the Time and MessageItem cases.
        when (val item = items[index]) {
            is ChatDisplayItem.Time -> {
                Text(
                    text = item.text,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
            is ChatDisplayItem.MessageItem -> {
                val message = item.message
                MessageBubble(
                    msg = message,
                    isMe = message.sender_id == chatManager.userId,
                    avatarUrl = chatManager.avatarURL(message.sender_id),
                    onRetry = {
                        message.client_msg_id?.let { clientMsgId ->
                            chatManager.retryFailedMessage(otherUserId, clientMsgId)
                        }
                    }
                )
            }
        }
    }
}
