package com.raltelor.raltelor.ui

// Maps a lazy list index to the content type of the item at that index
private class LikedPostsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws, and null items reach contentType unchanged.
        return contentType(items[index])
    }
}
