package com.raltelor.raltelor.ui.list

import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.ChatSession

/**
 * Third swipe action, 删除: the conversation and its history are removed.
 */
class MessageListDeleteAction(
    private val chatManager: ChatManager,
    private val session: ChatSession
) : () -> Unit {
    override fun invoke() {
        chatManager.deleteChatSession(session.other_id)
    }
}
