/*
 * Draws one post from the liked list as a PostRow followed by a divider. Taps on the post open
 * post detail, taps on the author open that user's profile, and votes go to
 * InfoFragment.handleVote. The delete callback is left empty, so deleting does nothing in this
 * list.
 */
package com.raltelor.raltelor.ui

import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import api.Post
import api.UserSession

private class LikedPostItemContent(
    private val items: List<Any?>,
    private val fragment: InfoFragment,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast works only if the element at index is a Post. LikeItem passes a one-item list
        // with index 0.
        val post = items[index] as Post
        val userId = UserSession.getUserId() ?: ""
        // Clicking a post whose id is null starts no activity.
        PostRow(
            post = post,
            currentUserId = userId,
            onClick = { selectedPost ->
                selectedPost.id?.let { postId ->
                    fragment.startActivity(
                        Intent(fragment.requireContext(), PostDetailActivity::class.java)
                            .putExtra("post_id", postId)
                    )
                }
            },
            onUserClick = { postUserId ->
                fragment.startActivity(
                    Intent(fragment.requireContext(), UserProfileActivity::class.java)
                        .putExtra("user_id", postUserId)
                )
            },
            onVoteClick = { postId, type ->
                fragment.handleVote(postId, type)
            },
            onDeleteClick = { }
        )
        // The 8 dp divider separates this row from the next one.
        HorizontalDivider(color = Color(0xFFF5F5F5), thickness = 8.dp)
    }
}

/**
 * One row of the posts I liked in InfoFragment; the body is LikedPostItemContent.
 */
@Composable
internal fun LazyItemScope.LikeItem(post: Post, fragment: InfoFragment) {
    LikedPostItemContent(listOf(post), fragment).invoke(this, 0)
}
