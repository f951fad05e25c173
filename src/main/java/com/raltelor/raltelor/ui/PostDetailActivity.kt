package com.raltelor.raltelor.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember

class PostDetailActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing post_id gives 0.
        val postId = intent.getIntExtra("post_id", 0)
        // Ids of 0 or below become null, meaning there is no target to jump to.
        val targetCommentId = intent.getIntExtra("comment_id", 0).takeIf { it > 0 }
        val targetReplyId = intent.getIntExtra("reply_id", 0).takeIf { it > 0 }

        setContent {
            // Keyed on postId so recomposition reuses one view model. Recreating the activity
            // builds a new one.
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
