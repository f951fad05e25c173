/*
 * Maps a list position to the content type of the cart item there.
 */
package com.raltelor.raltelor.ui.mall

import api.MallCartItem

class ItemContentTypeAt(
    private val contentType: (MallCartItem) -> Any?,
    private val items: List<MallCartItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
