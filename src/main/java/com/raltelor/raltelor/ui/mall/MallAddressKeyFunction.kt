/*
 * Maps a list index to a key by passing the MallAddress at that index to key.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

class MallAddressKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<MallAddress>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
