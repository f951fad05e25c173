/*
 * Maps a list position to the key of the cart item there.
 */
package com.raltelor.raltelor.ui.mall

import api.MallCartItem

class ItemKeyAt(
    private val key: (MallCartItem) -> Any?,
    private val items: List<MallCartItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
