/*
 * Renders one lazy-list cell, the media item at the given index, as a thumbnail whose click makes
 * that index the current preview.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import api.MediaItem

class NativePostCardItemContent(
    private val items: List<MediaItem>,
    private val previewMediaIndex: MutableIntState
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val item = items[index]
        // Keyed on the state object and index, the action is rebuilt only when either of them
        // changes.
        val onClick = remember(previewMediaIndex, index) {
            NativePostCardPreviewAction(index, previewMediaIndex)
        }
        DetailMediaThumbnail(item, onClick)
    }
}
