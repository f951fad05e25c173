package com.raltelor.raltelor.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds everything buildPostDetailList needs, so it can be passed as a one-argument list builder.
 */
class PostDetailListBuilder(
    val postState: State<*>,
    val context: Context,
    val expandedState: MutableState<*>,
    val replyTargetState: MutableState<*>,
    val showReplySheetState: MutableState<*>,
    val viewModel: PostDetailViewModel,
    val highlightedIds: Set<*>,
    val postVoteState: MutableState<*>
) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? {
        // Any argument other than a LazyListScope throws ClassCastException.
        return buildPostDetailList(
            postState,
            context,
            expandedState,
            replyTargetState,
            showReplySheetState,
            viewModel,
            highlightedIds,
            postVoteState,
            scope as LazyListScope
        )
    }
}
