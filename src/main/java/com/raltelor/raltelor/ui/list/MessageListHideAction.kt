package com.raltelor.raltelor.ui.list

import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.ChatSession

/**
 * Second swipe action, 不显示: the conversation leaves the list until a new message comes.
 */
class MessageListHideAction(
    private val chatManager: ChatManager,
    private val session: ChatSession
) : () -> Unit {
    override fun invoke() {
        chatManager.hideChatSession(session.other_id)
    }
}
