package com.raltelor.raltelor.ui

// Maps a lazy list index to the key of the item at that index
private class LikedPostsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws, and null items reach key unchanged.
        return key(items[index])
    }
}
