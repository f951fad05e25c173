/*
 * Renders one chat session row of a lazy list by index. It looks up the ChatSession and hands
 * IosStyleSwipeItem the session's unread count, its toggle-read, hide and delete actions, and the
 * row content.
 */
package com.raltelor.raltelor.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.ChatSession

class MessageListItemContent(
    private val items: List<ChatSession>,
    private val chatManager: ChatManager,
    private val onNavigateToChat: (sessionId: String, title: String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val session = items[index]
        IosStyleSwipeItem(
            session.unread_count,
            MessageListToggleReadAction(session, chatManager),
            MessageListHideAction(chatManager, session),
            MessageListDeleteAction(chatManager, session),
            { MessageListSwipeContent(session, onNavigateToChat)() })
    }
}
