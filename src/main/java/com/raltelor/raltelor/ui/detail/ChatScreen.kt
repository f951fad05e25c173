/*
 * Renders a one-to-one chat. It keeps only the messages between the current user and one other
 * user, groups them with time entries through ChatTimeUtils, and shows them in a lazy list under
 * an overlaid input bar that sends trimmed text through the chat manager. The measured height of
 * the input bar sets the height of a trailing spacer item and drives the scroll logic. The list
 * jumps to that spacer once on first layout, and after that it follows new messages or keyboard
 * changes only while the user is already at the bottom. Opening the screen and each resume reload
 * the messages and mark them read, and the manager is told while the view is active.
 */
package com.raltelor.raltelor.ui.detail

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import api.UserSession
import coil.compose.AsyncImage
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.Message
import com.raltelor.raltelor.ui.UserProfileActivity
import com.raltelor.raltelor.util.ChatTimeUtils
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    otherUserId: Int,
    otherUserName: String,
    chatManager: ChatManager,
    onBack: () -> Unit
) {
    // Each emission of the manager's message flow recomposes the screen and re-runs the
    // conversation filter below.
    val messages by chatManager.currentMessages.collectAsState()
    val myUserId = chatManager.userId
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    var inputText by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // --- 生命周期管理 ---
    val context = LocalContext.current
    // The hosting context has to implement LifecycleOwner, because the ON_RESUME observer below
    // registers on its lifecycle.
    val lifecycleOwner = context as LifecycleOwner

    // 输入栏高度
    val density = LocalDensity.current
    // This stays 0 until onSizeChanged has measured the input bar, and both scroll effects treat 0
    // as not laid out yet and do nothing.
    var inputBarHeightPx by remember { mutableIntStateOf(0) }
    val inputBarHeight = with(density) { inputBarHeightPx.toDp() }

    // 当前会话消息
    val chatMessages =
        remember(messages, myUserId, otherUserId) {
            // Comparing the two sets accepts both directions of the chat: messages from 5 to 7 and
            // from 7 to 5 both give {5, 7}. If both ids are equal the set has one element, so only
            // messages sent to oneself match.
            messages.filter { setOf(it.sender_id, it.receiver_id) == setOf(myUserId, otherUserId) }
        }
    // This is recomputed only when the filtered list changes, and each resulting item's id must be
    // unique because it is used as the LazyColumn key.
    val displayItems = remember(chatMessages) { ChatTimeUtils.formatMessagesWithTime(chatMessages) }

    // 底部占位 item 的索引
    val bottomAnchorIndex = displayItems.size

    // It is set after the first scroll decision, and the input-bar-height effect does nothing
    // until then.
    var hasPositionedInitially by remember { mutableStateOf(false) }

    // true：当前列表已经处于底部位置
    val isNearBottom by
        remember(bottomAnchorIndex, listState) {
            // This re-evaluates on every layout pass but only notifies when the Boolean flips.
            // With 10 display items the spacer is index 10, so the user counts as at the bottom
            // once index 9 (the last item) or the spacer is visible.
            derivedStateOf {
                val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                lastVisibleIndex >= bottomAnchorIndex - 1
            }
        }

    // true：如果所有列表都放下了，没必要滑动
    val areAllItemsVisible by remember(bottomAnchorIndex, listState) {
        derivedStateOf {
            val visibleItems = listState.layoutInfo.visibleItemsInfo
            // Before the first layout nothing is visible, so this reports false rather than
            // claiming everything fits.
            if (visibleItems.isEmpty()) return@derivedStateOf false

            val firstVisibleIndex = visibleItems.first().index
            val lastVisibleIndex = visibleItems.last().index
            // This is true only when index 0 and the spacer are both on screen, for example first
            // 0 and last 10 with 10 items, and then scrolling is skipped.
            firstVisibleIndex == 0 && lastVisibleIndex == bottomAnchorIndex
        }
    }

    // The lifecycle observer is built once per owner and user, so it reads these wrappers to get
    // the latest index, visibility and bar height instead of the values captured when it was
    // built.
    val currentBottomAnchorIndex by rememberUpdatedState(bottomAnchorIndex)
    val currentAreAllItemsVisible by rememberUpdatedState(areAllItemsVisible)
    val currentInputBarHeightPx by rememberUpdatedState(inputBarHeightPx)

    // 聊天页标记
    LaunchedEffect(Unit) {
        // 标记聊天页已打开
        chatManager.setChatViewActive(true)
        // 加载消息
        chatManager.loadChatMessages(otherUserId)
        // 标记消息已读
        chatManager.markMessagesAsRead(otherUserId)
    }

    // This runs only when ChatScreen leaves composition, and it clears the active flag set by the
    // launch effect.
    DisposableEffect(Unit) { onDispose { chatManager.setChatViewActive(false) } }

    // The key on the owner and the user id means that switching conversations removes the old
    // observer and registers one for the new id.
    DisposableEffect(lifecycleOwner, otherUserId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Reloading and read marking repeat whenever the screen returns to the foreground,
                // not only on first composition.
                chatManager.loadChatMessages(otherUserId)
                chatManager.markMessagesAsRead(otherUserId)

                // 列表已有内容且输入栏已测量时，回到底部
                if (currentBottomAnchorIndex > 0 && currentInputBarHeightPx > 0 && !currentAreAllItemsVisible) {
                    // The observer callback is not a coroutine, so the scroll is launched in the
                    // composition's scope.
                    coroutineScope.launch {
                        listState.scrollToItem(currentBottomAnchorIndex)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 消息数量或输入栏高度变化时定位：首次进入直接定位到底部，之后仅在已处于底部时滚动到底部
    LaunchedEffect(bottomAnchorIndex, inputBarHeightPx) {
        // With no items, or before the bar is measured, the spacer height is still unknown, so
        // positioning waits.
        if (bottomAnchorIndex == 0 || inputBarHeightPx == 0) return@LaunchedEffect
        // The first qualifying run jumps without animation. Later runs animate, and only when the
        // user was already near the bottom, so reading older messages is not interrupted by new
        // ones.
        if (!hasPositionedInitially) {
            if (!areAllItemsVisible) {
                listState.scrollToItem(bottomAnchorIndex)
            }
            // This is set even when everything fits and no scroll happened, so later changes use
            // the near-bottom rule.
            hasPositionedInitially = true
        } else if (isNearBottom && !areAllItemsVisible) {
            listState.animateScrollToItem(bottomAnchorIndex)
        }
    }

    // 输入栏高度变化：如果此时用户已经在底部，键盘弹出/收起之后依然保持在底部，不要丢失定位
    LaunchedEffect(inputBarHeightPx) {
        // Until the first positioning has run, the effect above owns the initial scroll, and this
        // effect only reacts to later changes in bar height.
        if (!hasPositionedInitially) return@LaunchedEffect
        if (bottomAnchorIndex == 0 || inputBarHeightPx == 0) return@LaunchedEffect

        if (isNearBottom && !areAllItemsVisible) {
            // An instant scroll, unlike the animated one above, keeps the last message in view
            // while the bar grows or shrinks.
            listState.scrollToItem(bottomAnchorIndex)
        }
    }

    // 底部占位高度与输入栏一致
    val spacerHeight = inputBarHeight

    // Zero content insets leave the navigation bar and keyboard spacing to the input bar's own
    // padding modifiers.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(otherUserName) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ChatScreenComposables.backIcon)
                }
            )
        },
        // 内容区不额外处理系统栏内边距
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->

        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .pointerInput(Unit) {
                // 点击空白处收起键盘
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            }) {

            // The list fills the whole box, so messages scroll behind the overlaid input bar, and
            // the trailing spacer lets the last message rise above it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Item ids are the keys, so positions stay stable as items are added, and ChatItem
                // also receives the manager and the other user's id.
                items(displayItems, key = { it.id }) { item ->
                    ChatItem(item, chatManager, otherUserId)
                }

                // 底部占位，高度与输入栏一致，避免最后一条消息被输入栏遮挡
                item(key = "bottom_anchor_spacer") {
                    // onSizeChanged sits before the navigation bar and ime padding modifiers, so
                    // the measured height includes them and this spacer grows when the keyboard
                    // opens.
                    Spacer(modifier = Modifier.height(spacerHeight))
                }
            }

            // 输入栏
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    // 记录输入栏高度，用于列表底部占位
                    .onSizeChanged { inputBarHeightPx = it.height }
                    .background(MaterialTheme.colorScheme.surface)
                    // 处理 edge to edge 适配
                    .navigationBarsPadding()
                    // 输入栏自己负责处理和键盘的关系
                    .imePadding()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = ChatScreenComposables.messageHint,
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp)
                )
                Spacer(Modifier.width(8.dp))
                IconButton(
                    onClick = {
                        if (!inputText.isBlank()) {
                            // Blank or whitespace-only input is ignored. Otherwise the text is
                            // trimmed, so "  hi " is sent as "hi", and the field is cleared right
                            // after the send call.
                            chatManager.sendMessage(otherUserId, inputText.trim())
                            inputText = ""
                        }
                    }, modifier = Modifier.background(Color.Blue, CircleShape),
                    content = ChatScreenComposables.sendIcon
                )
            }
        }
    }
}

/**
 * MessageBubble draws one message, with its avatar on the side that matches the sender and a retry
 * label under failed messages of my own.
 */
@Composable
fun MessageBubble(
    msg: Message, isMe: Boolean, avatarUrl: String, onRetry: () -> Unit = {}
) {

    val context = LocalContext.current
    // A local status of exactly "failed" is the only case that produces a status label, and every
    // other status gives null and no status row.
    val isFailed = msg.local_status == "failed"

    val statusText = when {
        isFailed -> "重发"

        else -> null
    }

    val statusColor = when {
        isFailed -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Messages from the other user put the avatar taken from avatarUrl on the left, and
        // tapping it opens the profile for the message's sender_id.
        if (!isMe) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "对方头像",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        val intent = Intent(context, UserProfileActivity::class.java)
                        intent.putExtra("user_id", msg.sender_id)
                        context.startActivity(intent)
                    },
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(8.dp))
        }

        Column(
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start
        ) {
            // 聊天气泡
            Box(
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .background(
                        if (isMe) Color.Blue.copy(alpha = 0.2f)
                        else Color.LightGray.copy(alpha = 0.5f), RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Null content is drawn as empty text, so the bubble still shows.
                Text(msg.content ?: "", fontSize = 16.sp)
            }

            // 发送状态（仅自己消息）
            if (isMe && statusText != null) {
                // The label is clickable only when the message failed, and a tap calls onRetry.
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(top = 4.dp, end = 4.dp)
                        .clickable(enabled = isFailed, onClick = onRetry)
                )
            }
        }

        if (isMe) {
            Spacer(Modifier.width(8.dp))
            // My own avatar ignores the avatarUrl parameter and comes from UserSession, with a
            // fixed default image when none is stored.
            val myAvatarUrl = UserSession.getAvatarUrl()
                ?: "https://avatars.example/static/img/default-avatar.png"
            AsyncImage(
                model = myAvatarUrl,
                contentDescription = "我的头像",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        val intent = Intent(context, UserProfileActivity::class.java)
                        // The session user id is converted to an Int and passed under the same
                        // "user_id" extra that the other avatar fills from sender_id.
                        intent.putExtra("user_id", UserSession.getUserId().toInt())
                        context.startActivity(intent)
                    },
                contentScale = ContentScale.Crop
            )
        }
    }
}
