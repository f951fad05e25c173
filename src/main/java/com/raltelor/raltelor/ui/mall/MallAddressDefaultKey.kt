package com.raltelor.raltelor.ui.mall

import api.MallAddress

/**
 * Returns null for every address; Nothing? allows no other value.
 */
object MallAddressDefaultKey : Function1<MallAddress, Nothing?> {
    public override operator fun invoke(it: MallAddress): Nothing? = null
}
