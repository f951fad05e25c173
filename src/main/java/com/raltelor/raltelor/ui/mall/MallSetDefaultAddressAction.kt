/*
 * Asks vm to make addr the default address and then calls onBack, even when addr is already the
 * default.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

internal class MallSetDefaultAddressAction(
    private val vm: MallAddressesViewModel,
    private val addr: MallAddress,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        vm.setDefaultAddress(addr.id)
        onBack()
    }
}
