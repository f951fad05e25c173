/*
 * Jumps the list, without animation, to the index currently held in the anchor state.
 */
package com.raltelor.raltelor.ui.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollToLatestBottomAnchor(
    listState: LazyListState,
    latestBottomAnchorIndex: State<Int>
) {
    listState.scrollToItem(latestBottomAnchorIndex.value)
}
