/*
 * Maps every MallAddress to null and ignores its argument; the Nothing? return type allows no
 * other result.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

object MallAddressDefaultKey : (MallAddress) -> Nothing? {
    override fun invoke(it: MallAddress): Nothing? = null
}
