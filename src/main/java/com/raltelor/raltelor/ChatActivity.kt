/*
 * Opens a Compose chat screen with one other user. It reads that user's id and nickname from the
 * launching intent and passes them with the shared ChatManager to the screen; the back action
 * finishes the activity.
 */
package com.raltelor.raltelor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.ui.detail.ChatScreen

class ChatActivity : ComponentActivity() {
    
    /**
     * Lazy, so getInstance runs on first use inside setContent, after the activity has a usable
     * context.
     */
    private val chatManager: ChatManager by lazy { ChatManager.getInstance(this) }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // A missing extra gives id 0.
        val otherId = intent.getIntExtra("otherId", 0)
        val nickname = intent.getStringExtra("nickname") ?: "未知用户"
        
        setContent {
            ChatScreen(
                otherUserId = otherId,
                otherUserName = nickname,
                chatManager = chatManager,
                onBack = { finish() }
            )
        }
    }
}
