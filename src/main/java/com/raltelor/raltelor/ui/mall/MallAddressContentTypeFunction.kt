/*
 * Maps a list index to a content type by looking up the MallAddress at that index and passing it
 * to contentType.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

class MallAddressContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<MallAddress>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
