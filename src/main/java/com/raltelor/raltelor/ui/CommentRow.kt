/*
 * Renders one comment as a Compose column: its text, a detail row with time, author and vote
 * controls, and, when the comment has replies and its id is in the expanded set, those replies
 * drawn by calling CommentRow again for each one. Expansion and highlighting live outside in the
 * caller's id sets, and each tap goes out through a callback. The only state kept here is the vote
 * and score mirrors and the delete-dialog flag. Replies receive the same sets and callbacks, so
 * one caller-held set controls expansion at every nesting depth.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import api.Comment
import coil.compose.AsyncImage
import com.raltelor.raltelor.util.ChatTimeUtils

/**
 * The opt-in covers combinedClickable, which gives the whole comment both a tap action and a
 * long-press action below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CommentRow(
    comment: Comment,
    index: Int,
    currentUserId: String,
    expandedCommentIds: Set<Int>,
    highlightedCommentIds: Set<Int> = emptySet(),
    onToggleExpand: (Int) -> Unit,
    onReplyTap: (Comment) -> Unit,
    onUserTap: (Int) -> Unit,
    onVote: (Int, Int) -> Unit,
    onDelete: (Int) -> Unit
) {
    // Local mirrors of vote and score, updated optimistically on click
    val localVote = remember(comment) { mutableIntStateOf(comment.user_vote ?: 0) }
    // Keyed on the comment argument, so both mirrors reset to the passed user_vote and score
    // whenever a comment that is not equal arrives, with null counted as 0; until then the clicks
    // below drive them.
    val localScore = remember(comment) { mutableIntStateOf(comment.score ?: 0) }
    
    // Set to true only by a long press from the comment's author, and cleared by either dialog
    // button or by dismissing the dialog.
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val isExpanded = expandedCommentIds.contains(comment.id)
    // Null and empty reply lists both count as no replies, so neither the expand toggle nor the
    // nested column is drawn.
    val hasReplies = !comment.replies.isNullOrEmpty()

    // Confirming closes the dialog before calling onDelete; with a null id the dialog still closes
    // but onDelete is never called.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = { 
                    showDeleteConfirm.value = false
                    comment.id?.let { onDelete(it) }
                }, content = CommentRowComposables.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }, content = CommentRowComposables.cancelLabel) },
            title = CommentRowComposables.dialogTitle,
            text = CommentRowComposables.deleteConfirmText
        )
    }

    // The highlight needs a non-null id that is in the caller's highlighted set; any other comment
    // gets a transparent background.
    val bgModifier = if (comment.id != null && highlightedCommentIds.contains(comment.id)) {
        Modifier.background(Color(0xFFF9F9F9)) // Light gray highlight
    } else {
        Modifier.background(Color.Transparent)
    }

    // Modifier order matters here: clipping before the background rounds the highlight's corners,
    // and the vertical padding comes after combinedClickable, so it lies inside the tap area. A
    // tap hands this comment to onReplyTap; a long press opens the delete dialog only when
    // user_id, turned into a string, equals currentUserId, and a null user_id becomes the string
    // null.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .then(bgModifier)
            .combinedClickable(
                onClick = { onReplyTap(comment) },
                onLongClick = {
                    if (comment.user_id.toString() == currentUserId) {
                        showDeleteConfirm.value = true
                    }
                }
            )
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top Comment Text
        Text(
            text = comment.content ?: "",
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 6.dp)
        )

        // Bottom Details Row (Left: Time, Middle: Username + Avatar, Right: Voting)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Time added at the absolute left
            Text(
                text = ChatTimeUtils.chatFormatRelativeTime(comment.created_at),
                fontSize = 12.sp,
                color = Color.Gray
            )
            
            Spacer(modifier = Modifier.width(12.dp))

            // Middle Username + Avatar Picture (Clickable)
            Row(
                modifier = Modifier.clickable { comment.user_id?.let(onUserTap) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name and avatar share one clickable row that passes user_id to onUserTap, or
                // does nothing when it is null; a missing username shows a fixed fallback label.
                Text(
                    text = comment.username ?: "匿名",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The light gray background is drawn behind the image, so it shows as a grey
                // circle while loading or when avatar_url is null.
                AsyncImage(
                    model = comment.avatar_url,
                    contentDescription = "Avatar",
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color.LightGray),
                    contentScale = ContentScale.Crop
                )
            }

            // Pushes voting to absolute right
            Spacer(modifier = Modifier.weight(1f))

            // Absolute Right: Voting (Upvote count downvote)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // From 0, a tap sets the vote to 1 and the score to +1, and a second tap goes back
                // to 0 and -1; from a downvote, the score rises by 2. The callback always gets
                // direction 1, not nextVote, so it reports the button pressed rather than the new
                // state. With a null id, only the local mirrors change.
                IconButton(
                    onClick = {
                        // Toggle the upvote on or off
                        val nextVote = if (localVote.intValue == 1) 0 else 1
                        localScore.intValue += nextVote - localVote.intValue
                        localVote.intValue = nextVote
                        comment.id?.let { onVote(it, 1) }
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Default.KeyboardArrowUp,
                        contentDescription = "Upvote",
                        tint = if (localVote.intValue == 1) Color(0xFFFF9800) else Color.Gray
                    )
                }
                
                // Shows the local mirror, so the count changes on the tap itself rather than
                // waiting for the caller to send a new comment.
                Text(
                    text = localScore.intValue.toString(),
                    fontSize = 12.sp
                )

                // Mirrors the upvote logic with -1: from 0 a tap gives vote -1 and score -1, and a
                // second tap restores both. From an upvote the score drops by 2, so score 5 with
                // vote 1 becomes 3 with vote -1.
                IconButton(
                    onClick = {
                        val nextVote = if (localVote.intValue == -1) 0 else -1
                        localScore.intValue += nextVote - localVote.intValue
                        localVote.intValue = nextVote
                        comment.id?.let { onVote(it, -1) }
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = "Downvote",
                        tint = if (localVote.intValue == -1) Color(0xFF2196F3) else Color.Gray
                    )
                }
            }
        }

        // Nested child replies toggle logic
        if (hasReplies) {
            // hasReplies already guarantees a non-empty list at this point; the fallback only
            // satisfies the nullable type.
            val replies = comment.replies ?: emptyList()
            // The count in the label is the number of direct replies only, not nested ones. The
            // tap just passes the id to onToggleExpand, so the label and the list change only once
            // the caller updates expandedCommentIds.
            TextButton(
                onClick = { comment.id?.let(onToggleExpand) },
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = if (isExpanded) "收起回复 (${replies.size})" else "展开回复 (${replies.size})",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            if (isExpanded) {
                // drawBehind sits between the two paddings, so it draws on the area below the top
                // padding, and that area still includes the 24 dp start indent. The line at x = 12
                // dp therefore runs through the middle of the indent for the full height of the
                // replies. The 2f stroke width is in pixels, not dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .drawBehind {
                            // Draw vertical line connector on the left
                            val lineColor = Color(0xFFDDDDDD)
                            drawLine(
                                color = lineColor,
                                start = Offset(12.dp.toPx(), 0f),
                                end = Offset(12.dp.toPx(), size.height),
                                strokeWidth = 2f
                            )
                        }
                        .padding(start = 24.dp)
                ) {
                    // Each reply is a full CommentRow that gets the same index, sets and
                    // callbacks, so depth follows the reply tree and every level adds its own
                    // indent and connector line. A reply's own replies appear only when that
                    // reply's id is also in expandedCommentIds.
                    replies.forEach { reply ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF9F9F9)) // Background color for reply item
                                .padding(horizontal = 8.dp)
                        ) {
                            CommentRow(
                                comment = reply,
                                index = index,
                                currentUserId = currentUserId,
                                expandedCommentIds = expandedCommentIds,
                                highlightedCommentIds = highlightedCommentIds,
                                onToggleExpand = onToggleExpand,
                                onReplyTap = onReplyTap,
                                onUserTap = onUserTap,
                                onVote = onVote,
                                onDelete = onDelete
                            )
                        }
                    }
                }
            }
        }
    }
}
