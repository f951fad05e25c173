/*
 * DisposableEffect result that marks the chat view as inactive in ChatManager when the effect
 * leaves composition.
 */
package com.raltelor.raltelor.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import com.raltelor.raltelor.manager.ChatManager

internal class ChatViewActiveDisposable(
    private val chatManager: ChatManager
) : DisposableEffectResult {
    override fun dispose() {
        chatManager.setChatViewActive(false)
    }
}
