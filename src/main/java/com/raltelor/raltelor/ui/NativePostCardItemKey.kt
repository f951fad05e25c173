/*
 * Builds a lazy-list item key by passing the index and its item to the supplied key function.
 */
package com.raltelor.raltelor.ui

import api.MediaItem

class NativePostCardItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
