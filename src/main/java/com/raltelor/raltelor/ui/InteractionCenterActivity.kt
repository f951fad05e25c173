/*
 * Shows the signed-in user's like, comment and reply notifications and lets them be read, opened
 * and paged through. The activity reads an optional group from its launch intent and asks
 * InteractionManager for the unread summary and the first page before composing anything. From
 * then on the screen only reflects the manager's state flows: it reads them and sends taps,
 * scrolling and lifecycle changes back as manager calls. InteractionGroupTabs switches groups, and
 * InteractionRow turns one InteractionNotification into a headline, an excerpt, a time and an
 * unread dot.
 */
package com.raltelor.raltelor.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import api.InteractionNotification
import coil.compose.AsyncImage
import com.raltelor.raltelor.manager.InteractionGroup
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.util.ChatTimeUtils
import com.raltelor.raltelor.util.InteractionNavigator
import kotlinx.coroutines.flow.distinctUntilChanged

class InteractionCenterActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any other use; onStart and onStop rely on it already being assigned.
     */
    private lateinit var manager: InteractionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = InteractionManager.getInstance(this)
        // Only the two apiValue strings match; a missing or unknown extra gives null, which also
        // decides later whether the tabs are shown.
        val requestedGroup = when (intent.getStringExtra("interaction_group")) {
            InteractionGroup.LIKES.apiValue -> InteractionGroup.LIKES
            InteractionGroup.COMMENTS.apiValue -> InteractionGroup.COMMENTS
            else -> null
        }
        // With no usable extra the screen opens on comments.
        val initialGroup = requestedGroup ?: InteractionGroup.COMMENTS
        // Both loads start before setContent, so the first frames may show the spinner while
        // isLoading is true and the list is still empty.
        manager.refreshSummary()
        manager.refreshList(initialGroup, reset = true)
        setContent {
            val notifications by manager.notifications.collectAsState()
            val likesUnreadCount by manager.likesUnreadCount.collectAsState()
            val commentsUnreadCount by manager.commentsUnreadCount.collectAsState()
            val currentGroup by manager.currentGroup.collectAsState()
            val isLoading by manager.isLoading.collectAsState()
            val nextCursorTime by manager.nextCursorTime.collectAsState()
            val nextCursorId by manager.nextCursorId.collectAsState()
            val listState = rememberLazyListState()
            // The mark-all button and its condition follow whichever group is selected. For
            // example, on LIKES with 3 unread likes and 0 unread comments this is 3.
            val unreadCount = if (currentGroup == InteractionGroup.LIKES) likesUnreadCount else commentsUnreadCount

            // Marks unread notifications as read once they become visible in the list.
            LaunchedEffect(notifications) {
                snapshotFlow {
                    // Only keys that are Long are kept; other keys, such as the footer item's
                    // default key, drop out.
                    listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? Long }
                }
                    .distinctUntilChanged()
                    .collect { visibleIds ->
                        val unreadVisibleIds = notifications
                            .filter { it.unreadEventCount > 0 && it.id in visibleIds }
                            .map { it.id }
                        if (unreadVisibleIds.isNotEmpty()) {
                            // Silent here because it happens on its own while scrolling, unlike
                            // the tap path below, which uses the default.
                            manager.markAsRead(unreadVisibleIds, showToast = false)
                        }
                    }
            }

            MaterialTheme {
                Scaffold(
                    topBar = {
                        CenterAlignedTopAppBar(
                            title = InteractionCenterActivityComposables.titleText,
                            navigationIcon = {
                                TextButton(onClick = { finish() }, content = InteractionCenterActivityComposables.backLabel)
                            },
                            actions = {
                                if (unreadCount > 0) {
                                    // Applies to the current group only, so the other group's
                                    // unread count is left unchanged.
                                    TextButton(onClick = {
                                        manager.markAllAsRead(currentGroup)
                                    }, content = InteractionCenterActivityComposables.markAllReadLabel)
                                }
                            }
                        )
                    }
                ) { paddingValues ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Tabs appear only when the intent named no valid group; a screen opened
                        // for likes or comments stays on that group.
                        if (requestedGroup == null) {
                            InteractionGroupTabs(
                                currentGroup = currentGroup,
                                likesUnreadCount = likesUnreadCount,
                                commentsUnreadCount = commentsUnreadCount,
                                onSelect = manager::selectGroup
                            )
                        }
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The spinner replaces the list only when nothing has loaded yet;
                            // while a later page loads, the rows already shown stay on screen.
                            if (isLoading && notifications.isEmpty()) {
                                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                            } else if (notifications.isEmpty()) {
                                Text(
                                    text = if (currentGroup == InteractionGroup.LIKES) {
                                        "暂时还没有点赞通知"
                                    } else {
                                        "暂时还没有评论和回复"
                                    },
                                    modifier = Modifier.align(Alignment.Center),
                                    color = Color.Gray
                                )
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    state = listState
                                ) {
                                    // Using the id as key gives the stable keys that the
                                    // visibility effect reads back from layoutInfo.
                                    items(
                                        items = notifications,
                                        key = { it.id }
                                    ) { item ->
                                        InteractionRow(item) {
                                            // A row that is already read is not sent to the
                                            // manager again; navigation happens either way.
                                            if (item.unreadEventCount > 0) {
                                                manager.markAsRead(listOf(item.id))
                                            }
                                            InteractionNavigator.openInteractionTarget(this@InteractionCenterActivity, item)
                                        }
                                    }
                                    // The footer is always present, so the list ends with 12dp of
                                    // space even after the last page.
                                    item {
                                        Spacer(modifier = Modifier.height(12.dp))
                                        // Both cursor parts must be present and no load may be
                                        // running, which keeps a second tap from starting a
                                        // parallel page request.
                                        if (nextCursorTime != null && nextCursorId != null && !isLoading) {
                                            TextButton(
                                                onClick = { manager.refreshList(currentGroup, reset = false) },
                                                modifier = Modifier.fillMaxWidth(),
                                                content = InteractionCenterActivityComposables.loadMoreLabel
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag stays true only while the activity is visible, between onStart and onStop.
        manager.setInteractionCenterActive(true)
    }

    override fun onStop() {
        // The flag is cleared before super.onStop so it is already false when the activity is
        // reported stopped.
        manager.setInteractionCenterActive(false)
        super.onStop()
    }
}

/**
 * Tabs of the two groups, each with its unread count.
 */
@Composable
fun InteractionGroupTabs(
    currentGroup: InteractionGroup,
    likesUnreadCount: Int,
    commentsUnreadCount: Int,
    onSelect: (InteractionGroup) -> Unit
) {
    // The list order sets the tab order and indexes, so comments is tab 0 and likes is tab 1.
    val groups = listOf(
        InteractionGroup.COMMENTS to ("评论和回复" to commentsUnreadCount),
        InteractionGroup.LIKES to ("赞" to likesUnreadCount)
    )
    // indexOfFirst gives -1 if currentGroup is in neither pair.
    TabRow(selectedTabIndex = groups.indexOfFirst { it.first == currentGroup }) {
        groups.forEach { (group, label) ->
            val (title, count) = label
            Tab(
                selected = group == currentGroup,
                onClick = { onSelect(group) },
                text = { Text(if (count > 0) "$title $count" else title) }
            )
        }
    }
}

/**
 * One notification: who did what, the content, when, and a dot while unread.
 */
@Composable
fun InteractionRow(item: InteractionNotification, onClick: () -> Unit) {
    // If the notification has no nickname of its own, the first previewed actor's name is used. If
    // both are missing, the headline is left out.
    val actor = item.actorNickname ?: item.actorsPreview.firstOrNull()?.nickname
    // Picks what was acted on. A like with a replyId is on a reply. Any non-comment type with a
    // commentId is on a comment. Everything else is on the post. For example, type "reply" with
    // commentId 7 and no replyId becomes a reply to your comment.
    val target = when {
        item.replyId != null && item.type == "like" -> "回复"
        item.commentId != null && item.type != "comment" -> "评论"
        else -> "帖子"
    }
    // Unknown types give null, which also hides the headline, even when an actor is known.
    val action = when (item.type) {
        "like" -> "赞了你的$target"
        "comment" -> "评论了你的帖子"
        "reply" -> "回复了你的$target"
        else -> null
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.actorAvatarUrl,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            if (actor != null && action != null) {
                // For actorCount 4 this shows the actor's name followed by "等 4 人"; a count of 1
                // or less shows the name alone.
                val who = if (item.actorCount > 1) "$actor 等 ${item.actorCount} 人" else actor
                Text("$who $action", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            // Null or whitespace-only previews show nothing; longer ones are cut to two lines with
            // an ellipsis.
            item.contentPreview?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.DarkGray, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp))
            }
            Text(
                ChatTimeUtils.chatFormatRelativeTime(item.lastEventAt ?: item.createdAt),
                color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)
            )
        }
        // The dot uses the same unreadEventCount test as the tap and visibility paths, so it
        // disappears once the manager's list reports the item as read.
        if (item.unreadEventCount > 0) {
            Box(modifier = Modifier.padding(top = 6.dp).size(8.dp).background(Color(0xFFE53935), CircleShape))
        }
    }
}
