package com.raltelor.raltelor.ui.mall

import api.MallAddress

class MallAddressKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<MallAddress>
) : Function1<Int, Any> {
    /**
     * Resolves the address at i, then its key; i must be in range.
     */
    public override operator fun invoke(i: Int): Any = key(items[i])
}
