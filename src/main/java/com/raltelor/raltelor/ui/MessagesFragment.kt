/*
 * Hosts the message list in a Compose view and keeps its chat and interaction managers in step
 * with the login state. The managers are fetched in onCreate and handed to MessageListScreen. Both
 * onResume and a session listener apply the same rule: when logged in, refresh the chat sessions
 * and the interaction summary; when logged out, clear both caches. The listener is added in
 * onCreate and removed in onDestroy, so it spans the fragment's whole life, not just its view's.
 */
package com.raltelor.raltelor.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import api.UserSession
import com.raltelor.raltelor.ChatActivity
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.ui.list.MessageListScreen
import com.raltelor.raltelor.util.InteractionNavigator

class MessagesFragment : Fragment() {

    /**
     * Set in onCreate; the listener and onCreateView read them, so neither may run before that.
     */
    private lateinit var chatManager: ChatManager
    private lateinit var interactionManager: InteractionManager

    /**
     * Work is posted through the activity; while the fragment is detached, activity is null, the
     * change is skipped, and the next onResume applies the current state.
     */
    private val loginStateListener: (Boolean) -> Unit = { loggedIn ->
        activity?.runOnUiThread {
            if (loggedIn) {
                chatManager.refreshChatSessions()
                interactionManager.refreshSummary()
            } else {
                chatManager.clearCache()
                interactionManager.clearCache()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatManager = ChatManager.getInstance(requireContext())
        interactionManager = InteractionManager.getInstance(requireContext())
        // Added only after both managers are set, because the listener calls into them.
        UserSession.addStateListener(loginStateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        UserSession.removeStateListener(loginStateListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // A chat tap opens ChatActivity with otherId and nickname extras; a
                // new-interaction tap opens the interaction center for that group's apiValue.
                MessageListScreen(
                    chatManager = chatManager,
                    interactionManager = interactionManager,
                    onChatClick = { otherId, nickname ->
                        val intent = Intent(requireContext(), ChatActivity::class.java)
                        intent.putExtra("otherId", otherId)
                        intent.putExtra("nickname", nickname)
                        startActivity(intent)
                    },
                    onNewInteractionClick = { group ->
                        InteractionNavigator.openInteractionCenter(
                            context = requireContext(),
                            group = group.apiValue
                        )
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on each resume, which also covers any change the listener skipped while
        // detached.
        if (UserSession.isLoggedIn()) {
            chatManager.refreshChatSessions()
            interactionManager.refreshSummary()
        } else {
            chatManager.clearCache()
            interactionManager.clearCache()
        }
    }
}
