package com.raltelor.raltelor.ui

import api.MediaItem

class NativePostCardItemContentType(
    private val items: List<MediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set for these items
        items[index]
        return null
    }
}
