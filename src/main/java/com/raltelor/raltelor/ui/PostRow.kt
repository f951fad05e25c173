/*
 * Draws one post with its media and votes, and manages three overlays through state remembered in
 * the composition: the delete confirmation, the unfolded comment list, and a full-screen media
 * preview. PostRow never changes the post itself. Deletes, votes and navigation go out through the
 * caller's callbacks, so what the row shows next depends on the post the caller passes back in.
 * The preview dialog is open while previewIndex points at a real media entry. For videos,
 * VideoPreview builds an ExoPlayer for each URL and ties a listener and its cleanup to a
 * DisposableEffect keyed on that player.
 */
package com.raltelor.raltelor.ui

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import api.MediaItem
import api.Post
import coil.compose.AsyncImage
import com.raltelor.raltelor.util.ChatTimeUtils

/**
 * A post in a list: author (tap for the profile), text (tap for the post), media (tap for a
 * full-screen preview), votes, and its comments folded under the comment count. The author gets a
 * delete icon, which asks before calling onDeleteClick.
 */
@Composable
fun PostRow(
    post: Post,
    currentUserId: String,
    onClick: (Post) -> Unit,
    onUserClick: (Int) -> Unit,
    onVoteClick: (Int, Int) -> Unit,
    onDeleteClick: (Post) -> Unit
) {
    // Not keyed on post, so an open confirmation stays open even if the caller passes a different
    // post into this row.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Keyed on post, so passing a different post value folds the comments again.
    val showComments = remember(post) { mutableStateOf(false) }
    // -1 means no preview. Any index outside media also opens nothing, because the dialog below
    // uses getOrNull.
    val previewIndex = remember { mutableIntStateOf(-1) }
    val media = post.media_list.orEmpty()
    val comments = post.comments.orEmpty()

    // Confirm hides the dialog before calling onDeleteClick. Cancel, back or tapping outside only
    // hide it, and no delete is sent.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm.value = false
                    onDeleteClick(post)
                }, content = PostRowComposables.deleteLabel)
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }, content = PostRowComposables.cancelLabel)
            },
            title = PostRowComposables.dialogTitle,
            text = PostRowComposables.deleteConfirmText
        )
    }

    // The author row, the delete icon, the thumbnails and the comment count have their own
    // clickable modifiers, which take their taps, so tapping them does not also call onClick for
    // the whole post.
    Column(modifier = Modifier.fillMaxWidth().clickable { onClick(post) }.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A post with a null user_id shows the author row, but tapping it does nothing.
            Row(
                modifier = Modifier.clickable { post.user_id?.let(onUserClick) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = post.avatar_url,
                    contentDescription = "Avatar",
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.LightGray),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(post.username ?: "匿名", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(ChatTimeUtils.chatFormatRelativeTime(post.created_at), fontSize = 12.sp, color = Color.Gray)
                }
            }
            Spacer(Modifier.weight(1f))
            // Only the author may delete; user_id is compared as a string like currentUserId.
            if (post.user_id != null && post.user_id.toString() == currentUserId) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "删除帖子",
                    tint = Color.Gray,
                    modifier = Modifier.clickable { showDeleteConfirm.value = true }.padding(4.dp)
                )
            }
        }

        // Null content is drawn as empty text, so the spacing below stays the same.
        Text(post.content ?: "", fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))

        if (media.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                media.forEachIndexed { index, item ->
                    val isVideo = item.type == "video"
                    // Each thumbnail is 100.dp with rounded corners. Tapping it stores its
                    // position in previewIndex, which opens the preview dialog further down.
                    Box(
                        modifier = Modifier.size(100.dp).clip(RoundedCornerShape(8.dp)).background(Color.LightGray)
                            .clickable { previewIndex.intValue = index },
                        contentAlignment = Alignment.Center
                    ) {
                        // Videos show their poster and fall back to the video URL when poster_url
                        // is null. Images always use url.
                        AsyncImage(
                            model = if (isVideo) item.poster_url ?: item.url else item.url,
                            contentDescription = if (isVideo) "视频" else "图片",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        if (isVideo) {
                            Box(modifier = Modifier.clip(CircleShape).background(Color(0x88000000))) {
                                PostRowComposables.playIcon()
                            }
                        }
                    }
                }
            }
        }

        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null user_vote counts as 0, no vote. Only 1 tints the up arrow orange and only -1
            // tints the down arrow blue. Each button always sends +1 or -1 whatever the current
            // vote, so the caller decides what a repeated vote means. A null post id makes both
            // buttons do nothing.
            val vote = post.user_vote ?: 0
            IconButton(onClick = { post.id?.let { onVoteClick(it, 1) } }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Upvote", tint = if (vote == 1) Color(0xFFFF9800) else Color.Gray)
            }
            Text((post.score ?: 0).toString(), fontSize = 13.sp)
            IconButton(onClick = { post.id?.let { onVoteClick(it, -1) } }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Downvote", tint = if (vote == -1) Color(0xFF2196F3) else Color.Gray)
            }
            Spacer(Modifier.weight(1f))
            // comment_count wins over the loaded list. For example, comment_count 12 with 3 loaded
            // comments shows "评论 12", but unfolding lists only those 3. With no loaded comments
            // the label still shows, but tapping it does nothing.
            Text(
                "评论 ${post.comment_count ?: comments.size}",
                fontSize = 13.sp,
                color = Color.Gray,
                modifier = Modifier.clickable(enabled = comments.isNotEmpty()) { showComments.value = !showComments.value }
            )
        }

        // The collapse button below and the comment count tap both write this flag, so either one
        // folds the list.
        if (showComments.value) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF7F7F7)).padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                comments.forEach { c ->
                    Text("${c.username ?: "匿名"}：${c.content ?: ""}", fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
                }
                TextButton(
                    onClick = { showComments.value = false },
                    modifier = Modifier.align(Alignment.End),
                    content = PostRowComposables.collapseCommentsLabel
                )
            }
        }
    }

    // An index of -1, or an index left over after the media list got shorter, gives null, so no
    // dialog is shown. usePlatformDefaultWidth = false lets the black box fill the whole screen
    // width.
    media.getOrNull(previewIndex.intValue)?.let { item ->
        Dialog(onDismissRequest = { previewIndex.intValue = -1 }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                if (item.type == "video") {
                    VideoPreview(item)
                } else {
                    AsyncImage(model = item.url, contentDescription = "图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // Placed after the media inside the Box, so the close button is drawn on top of
                // the image or video.
                IconButton(
                    onClick = { previewIndex.intValue = -1 },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    content = PostRowComposables.closePreviewIcon
                )
            }
        }
    }
}

/**
 * Full-screen video that plays by itself, with the poster shown until the first frame appears and
 * a spinner while buffering.
 */
@Composable
private fun VideoPreview(item: MediaItem) {
    val context = LocalContext.current
    // Starts true, so the spinner shows as soon as the preview opens.
    val isBuffering = remember { mutableStateOf(true) }
    val hasRenderedFirstFrame = remember { mutableStateOf(false) }
    // A new URL builds a new player. playWhenReady is set before prepare, so playback starts by
    // itself once the media is ready.
    val player = remember(item.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(item.url))
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on player. When the URL changes or the preview leaves the composition, this effect is
    // disposed with the listener that was added to that same player. The object returned last is
    // the effect's dispose result.
    DisposableEffect(player) {
        val listener = PostRowVideoPreviewPlayerListener(isBuffering, hasRenderedFirstFrame)
        player.addListener(listener)
        PostRowVideoPreviewPlayerOnDispose(player, listener)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The factory hands the new TextureView to the player, so video frames are drawn into this
        // view.
        AndroidView(
            factory = { TextureView(it).also { view -> player.setVideoTextureView(view) } },
            modifier = Modifier.fillMaxSize()
        )
        // The poster covers the video surface only until the first-frame flag is set. Without a
        // poster_url, nothing covers it.
        if (!hasRenderedFirstFrame.value && item.poster_url != null) {
            AsyncImage(model = item.poster_url, contentDescription = "视频", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Drawn last, so the spinner sits above both the video and the poster.
        if (isBuffering.value) CircularProgressIndicator(color = Color.White)
    }
}
