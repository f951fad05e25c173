/*
 * Closes the screen through onBack. Before that, it asks vm to make addr the default unless addr's
 * isDefault already equals 1.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

internal class MallConfirmSetDefaultAction(
    private val addr: MallAddress,
    private val onBack: () -> Unit,
    private val vm: MallAddressesViewModel
) : () -> Unit {
    override fun invoke() {
        if (addr.isDefault == 1) {
            onBack()
            return
        }
        vm.setDefaultAddress(addr.id)
        onBack()
    }
}
