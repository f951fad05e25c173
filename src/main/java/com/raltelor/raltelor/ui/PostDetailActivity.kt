/*
 * Shows one post with its comments. It is opened from an intent that carries a post id and may
 * also carry a comment or reply id to jump to and highlight. The activity creates a view model for
 * the post id and hands it to PostDetailScreen. That screen collects the post, loading and error
 * flows, keeps its own UI state (expanded comments, reply target, sheet visibility, last vote
 * result) and fills a LazyColumn through a list builder. Sending from the reply sheet calls
 * addReply when a comment is targeted, otherwise addComment. Media thumbnails open a full-screen
 * dialog, where videos play in an ExoPlayer drawn into a TextureView.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.TextureView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.exoplayer.ExoPlayer
import api.Comment
import api.MediaItem
import api.Post
import api.UserSession
import coil.compose.AsyncImage
import com.raltelor.raltelor.util.ChatTimeUtils

class PostDetailActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing post_id gives 0, which is passed on unchanged.
        val postId = intent.getIntExtra("post_id", 0)
        // Zero and negative ids become null, so only positive ids count as jump targets.
        val targetCommentId = intent.getIntExtra("comment_id", 0).takeIf { it > 0 }
        val targetReplyId = intent.getIntExtra("reply_id", 0).takeIf { it > 0 }

        setContent {
            // remember keeps one instance across recompositions; a recreated activity builds a new
            // one, which loads again.
            val viewModel = remember(postId) { PostDetailViewModel(postId) }
            MaterialTheme {
                PostDetailScreen(
                    viewModel = viewModel,
                    targetCommentId = targetCommentId,
                    targetReplyId = targetReplyId,
                    onBackClick = { finish() }
                )
            }
        }
    }
}

@Composable
fun PostDetailScreen(
    viewModel: PostDetailViewModel,
    targetCommentId: Int?,
    targetReplyId: Int?,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Kept as a State object rather than unwrapped, because the list builder is given the State
    // itself.
    val postState = viewModel.post.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val post = postState.value

    val expandedCommentIds = remember { mutableStateOf(emptySet<Int>()) }
    // The comment being replied to; null while the sheet comments on the post itself.
    val replyTarget = remember { mutableStateOf<Comment?>(null) }
    val showReplySheet = remember { mutableStateOf(false) }
    // The server's (score, my vote) for the post after a vote here.
    val postVote = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Either target id or both, e.g. comment 5 and reply 9 give {5, 9}; with neither the set is
    // empty and no jump happens.
    val highlightedIds = remember(targetCommentId, targetReplyId) { setOfNotNull(targetCommentId, targetReplyId) }
    val listState = rememberLazyListState()
    // Makes the jump happen once, even though the post value changes again after votes, replies
    // and refreshes.
    val scrolledToTarget = remember { mutableStateOf(false) }

    // Loads once per view model; retry and vote callbacks call refresh again.
    LaunchedEffect(viewModel) { viewModel.refresh() }

    // Once the post is there, open the comment holding the target reply and scroll to it (item 0 is the post).
    LaunchedEffect(post) {
        val comments = post?.comments ?: return@LaunchedEffect
        if (scrolledToTarget.value || highlightedIds.isEmpty()) return@LaunchedEffect
        // Matches the comment that is the target itself or the one holding the target reply.
        val index = comments.indexOfFirst { c ->
            c.id == targetCommentId || (targetReplyId != null && c.replies.orEmpty().any { it.id == targetReplyId })
        }
        if (index < 0) return@LaunchedEffect
        val target = comments[index]
        // Expanded only when the matched comment holds the target reply, so its replies are
        // visible.
        if (target.id != null && target.replies.orEmpty().any { it.id == targetReplyId }) {
            expandedCommentIds.value = expandedCommentIds.value + target.id
        }
        // Set before the suspending scroll: if a new post value restarts this effect
        // mid-animation, the restart returns early instead of jumping again.
        scrolledToTarget.value = true
        // For example, the comment at index 2 is list item 3.
        listState.animateScrollToItem(index + 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = PostDetailActivityComposables.titleText,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = PostDetailActivityComposables.backIcon)
                }
            )
        },
        bottomBar = {
            if (post != null) {
                // Tapping the bar clears any reply target, so whatever is sent becomes a comment
                // on the post.
                Surface(
                    onClick = {
                        replyTarget.value = null
                        showReplySheet.value = true
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFF2F2F2),
                    content = PostDetailActivityComposables.commentHint
                )
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A loaded post wins even while a refresh is loading; the spinner shows only while
            // there is no post, otherwise the error (or a not-found text) with a retry button.
            when {
                post != null -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    PostDetailListBuilder(
                        postState, context, expandedCommentIds, replyTarget, showReplySheet,
                        viewModel, highlightedIds, postVote
                    ).invoke(this)
                }
                isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(error ?: "帖子不存在", color = Color.Gray)
                    Spacer(Modifier.size(12.dp))
                    Button(onClick = { viewModel.refresh() }, content = PostDetailActivityComposables.retryLabel)
                }
            }
        }
    }

    // targetId is read when Send is pressed, so the result applies to that comment even if the
    // target changes later.
    if (showReplySheet.value) {
        ReplyBottomSheet(
            onDismiss = {
                showReplySheet.value = false
                replyTarget.value = null
            },
            onSend = { text ->
                val targetId = replyTarget.value?.id
                val onResult: (Result<Unit>) -> Unit = { res ->
                    res.onSuccess {
                        // Expands the replied-to comment so the new reply shows; on failure the
                        // sheet stays open and only a toast appears.
                        if (targetId != null) expandedCommentIds.value = expandedCommentIds.value + targetId
                        showReplySheet.value = false
                        replyTarget.value = null
                    }.onFailure {
                        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
                if (targetId != null) viewModel.addReply(targetId, text, onResult) else viewModel.addComment(text, onResult)
            }
        )
    }
}

/**
 * The detail list: the post card, then its comments (or the empty row). The states are those of
 * PostDetailScreen: expanded comment ids, the reply target, the reply sheet's visibility and the
 * post's (score, my vote) from the last vote.
 */
@Suppress("UNCHECKED_CAST")
fun buildPostDetailList(
    postState: State<*>,
    context: Context,
    expandedState: MutableState<*>,
    replyTargetState: MutableState<*>,
    showReplySheetState: MutableState<*>,
    viewModel: PostDetailViewModel,
    highlightedIds: Set<*>,
    postVoteState: MutableState<*>,
    scope: LazyListScope
) {
    // Takes untyped states and casts them back; a value that is not a Post, such as null before
    // loading, adds no items.
    val post = postState.value as? Post ?: return
    // These unchecked casts require the caller to pass states of exactly these types; a mismatch
    // surfaces only when a value is read.
    val expanded = expandedState as MutableState<Set<Int>>
    val replyTarget = replyTargetState as MutableState<Comment?>
    val showReplySheet = showReplySheetState as MutableState<Boolean>
    val postVote = postVoteState as MutableState<Pair<Int, Int>?>
    val openProfile: (Int) -> Unit = { userId ->
        context.startActivity(Intent(context, UserProfileActivity::class.java).putExtra("user_id", userId))
    }
    // Shared failure handler: shows the error's message, or a generic text when it has none.
    val toast: (Throwable) -> Unit = { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }

    // The fixed key keeps the card as the same item across rebuilds, ahead of the comment rows.
    scope.item(key = "post") {
        // Uses the last vote's server pair when present, otherwise the post's own values with
        // nulls as 0; a score of 12 with no vote gives (12, 0).
        NativePostCard(
            post = post,
            vote = postVote.value ?: ((post.score ?: 0) to (post.user_vote ?: 0)),
            onVote = { value ->
                post.id?.let { id -> viewModel.votePost(id, value) { res -> res.onSuccess { postVote.value = it }.onFailure(toast) } }
            },
            onUserClick = openProfile
        )
        HorizontalDivider(color = Color(0xFFF5F5F5), thickness = 8.dp)
    }

    val comments = post.comments.orEmpty()
    // With no comments, one placeholder row follows the card and the builder stops.
    if (comments.isEmpty()) {
        scope.item(content = PostDetailActivityComposables.noCommentsItem)
        return
    }
    // The rows have no keys, so they are matched by position.
    scope.items(comments.size) { index ->
        Box(Modifier.padding(horizontal = 16.dp)) { CommentRow(
            comment = comments[index],
            index = index,
            currentUserId = UserSession.getUserId(),
            expandedCommentIds = expanded.value,
            highlightedCommentIds = highlightedIds as Set<Int>,
            onToggleExpand = { id -> expanded.value = if (id in expanded.value) expanded.value - id else expanded.value + id },
            onReplyTap = { comment ->
                replyTarget.value = comment
                showReplySheet.value = true
            },
            onUserTap = openProfile,
            onVote = { id, value ->
                // The reload brings the server's score and my vote into the row.
                viewModel.voteComment(id, value) { res -> res.onFailure(toast); viewModel.refresh() }
            },
            onDelete = { id ->
                viewModel.deleteComment(id) { res ->
                    res.onSuccess { ok -> Toast.makeText(context, if (ok) "已删除" else "删除失败", Toast.LENGTH_SHORT).show() }
                        .onFailure(toast)
                }
            }
        ) }
    }
}

/** The post: author, text, media thumbnails (tap for a full-screen preview), votes and comment count. */
@Composable
private fun NativePostCard(post: Post, vote: Pair<Int, Int>, onVote: (Int) -> Unit, onUserClick: (Int) -> Unit) {
    // -1 means no preview is open; the getOrNull below turns any out-of-range index into no
    // dialog.
    val previewMediaIndex = remember { mutableIntStateOf(-1) }
    val items = post.media_list.orEmpty()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.clickable { post.user_id?.let(onUserClick) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = post.avatar_url,
                contentDescription = "Avatar",
                modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.LightGray),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(post.username ?: "匿名", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(ChatTimeUtils.chatFormatRelativeTime(post.created_at), fontSize = 12.sp, color = Color.Gray)
            }
        }
        Text(post.content ?: "", fontSize = 16.sp, modifier = Modifier.padding(top = 12.dp))
        if (items.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The key lambda joins index and url, so two items with the same url still get
                // different strings.
                items(
                    count = items.size,
                    key = NativePostCardItemKey({ index, item -> "$index:${item.url}" }, items),
                    contentType = NativePostCardItemContentType(items)
                ) { index ->
                    NativePostCardItemContent(items, previewMediaIndex).invoke(this, index)
                }
            }
        }
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onVote(1) }, modifier = Modifier.size(32.dp)) {
                // The arrow takes its colour from my vote: 1 colours up, -1 colours down, 0 leaves
                // both grey.
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Upvote", tint = if (vote.second == 1) Color(0xFFFF9800) else Color.Gray)
            }
            Text(vote.first.toString(), fontSize = 14.sp)
            IconButton(onClick = { onVote(-1) }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Downvote", tint = if (vote.second == -1) Color(0xFF2196F3) else Color.Gray)
            }
            Spacer(Modifier.weight(1f))
            // Prefers the server's comment_count and falls back to the number of loaded comments.
            Text("评论 ${post.comment_count ?: post.comments.orEmpty().size}", fontSize = 13.sp, color = Color.Gray)
        }
    }
    // Tapping a thumbnail sets the index, which shows the dialog; closing resets it to -1.
    items.getOrNull(previewMediaIndex.intValue)?.let { item ->
        DetailMediaPreview(item, onClose = { previewMediaIndex.intValue = -1 })
    }
}

/**
 * A fixed-size tile; videos show their poster, or the video url itself when there is no poster,
 * under a play badge.
 */
@Composable
fun DetailMediaThumbnail(item: MediaItem, onClick: () -> Unit) {
    // Only the exact type "video" counts; any other type is treated as an image.
    val isVideo = item.type == "video"
    Box(
        modifier = Modifier.size(110.dp).clip(RoundedCornerShape(8.dp)).background(Color.LightGray).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = if (isVideo) item.poster_url ?: item.url else item.url,
            contentDescription = if (isVideo) "视频" else "图片",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (isVideo) {
            Box(modifier = Modifier.clip(CircleShape).background(Color(0x88000000))) {
                PostDetailActivityComposables.playIcon()
            }
        }
    }
}

@Composable
private fun DetailMediaPreview(item: MediaItem, onClose: () -> Unit) {
    // Turning off the platform default width lets the black preview fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            if (item.type == "video") {
                DetailVideoPreview(item)
            } else {
                AsyncImage(model = item.url, contentDescription = "图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                content = PostDetailActivityComposables.closePreviewIcon
            )
        }
    }
}

@Composable
private fun DetailVideoPreview(item: MediaItem) {
    val context = LocalContext.current
    val isBuffering = remember { mutableStateOf(true) }
    val hasRenderedFirstFrame = remember { mutableStateOf(false) }
    // One player per url; a different url builds and prepares a new one.
    val player = remember(item.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(item.url))
            playWhenReady = true
            prepare()
        }
    }
    // The listener drives the buffering and first-frame flags; the dispose result built from the
    // player and listener runs when the preview leaves or the player changes.
    DisposableEffect(player) {
        val listener = DetailVideoPreviewPlayerListener(isBuffering, hasRenderedFirstFrame)
        player.addListener(listener)
        DetailVideoPreviewPlayerOnDispose(player, listener)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The factory runs once per view and routes the player's video output into this
        // TextureView.
        AndroidView(
            factory = { TextureView(it).also { view -> player.setVideoTextureView(view) } },
            modifier = Modifier.fillMaxSize()
        )
        // The poster covers the texture until the first frame renders; with no poster, the bare
        // view shows.
        if (!hasRenderedFirstFrame.value && item.poster_url != null) {
            AsyncImage(model = item.poster_url, contentDescription = "视频", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Starts true, so the spinner shows before the listener reports anything.
        if (isBuffering.value) CircularProgressIndicator(color = Color.White)
    }
}
