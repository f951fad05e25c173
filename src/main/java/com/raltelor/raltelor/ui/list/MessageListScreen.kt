package com.raltelor.raltelor.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.manager.InteractionGroup
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.model.ChatSession

/**
 * The Messages tab: top bar, the comments and likes entries with their unread counts, then one
 * swipeable row per conversation.
 */
@Composable
fun MessageListScreen(
    chatManager: ChatManager,
    interactionManager: InteractionManager,
    onChatClick: (otherId: Int, nickname: String) -> Unit,
    onNewInteractionClick: (InteractionGroup) -> Unit
) {
    // Read once here: the rows, their count and their keys must all come from the same list.
    val sessions = chatManager.chatSessions.collectAsState().value
    val commentsUnreadCount by interactionManager.commentsUnreadCount.collectAsState()
    val likesUnreadCount by interactionManager.likesUnreadCount.collectAsState()
    // The rows hand over the peer id as text; ChatActivity reads it as an Int extra.
    val itemContent = MessageListItemContent(sessions, chatManager) { sessionId, title ->
        onChatClick(sessionId.toInt(), title)
    }

    Scaffold(topBar = MessageListScreenComposables.topBar) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            item(key = "interaction_comments") {
                InteractionEntry(
                    icon = MessageListScreenComposables.commentsIcon,
                    title = "评论和回复",
                    unreadCount = commentsUnreadCount,
                    onClick = { onNewInteractionClick(InteractionGroup.COMMENTS) }
                )
            }
            item(key = "interaction_likes") {
                InteractionEntry(
                    icon = MessageListScreenComposables.likesIcon,
                    title = "赞",
                    unreadCount = likesUnreadCount,
                    onClick = { onNewInteractionClick(InteractionGroup.LIKES) }
                )
                HorizontalDivider(color = Color(0xFFF0F0F0), thickness = 8.dp)
            }
            items(
                count = sessions.size,
                key = MessageListKeyFunction({ (it as ChatSession).other_id }, sessions),
                contentType = MessageListContentTypeFunction({ "chat_session" }, sessions)
            ) { index ->
                itemContent(this, index)
            }
        }
    }
}

@Composable
private fun InteractionEntry(
    icon: @Composable () -> Unit,
    title: String,
    unreadCount: Int,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(Color(0xFFF3F4F6), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        Spacer(Modifier.width(12.dp))
        Text(title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (unreadCount > 0) {
            UnreadBadge(unreadCount)
        }
    }
}
