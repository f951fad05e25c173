package com.raltelor.raltelor.ui.list

import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.ChatSession

/**
 * First swipe action: 标为已读 while the conversation has unread messages, else 标为未读.
 */
class MessageListToggleReadAction(
    private val session: ChatSession,
    private val chatManager: ChatManager
) : () -> Unit {
    override fun invoke() {
        if (session.unread_count > 0) {
            chatManager.markMessagesAsRead(session.other_id)
        } else {
            chatManager.markAsUnread(session.other_id)
        }
    }
}
