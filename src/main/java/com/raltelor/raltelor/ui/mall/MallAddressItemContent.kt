/*
 * Builds one address card of a lazy list by index. It takes the MallAddress at index and gives
 * AddressCard three actions. Two of them end by calling onBack and go through vm.setDefaultAddress
 * on the way, although confirmAction skips that step when the address is already default. The
 * third records the address in the shared deleteTarget state.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import api.MallAddress

class MallAddressItemContent(
    private val items: List<MallAddress>,
    private val vm: MallAddressesViewModel,
    private val onBack: () -> Unit,
    private val deleteTarget: MutableState<MallAddress?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val addr = items[index]
        val selectAction = MallSetDefaultAddressAction(vm, addr, onBack)
        // Only deleteAction is remembered, keyed on addr, so it is rebuilt when this row's address
        // changes; the other two actions are created anew on every recomposition.
        val deleteAction = remember(addr) { MallDeleteTargetAction(addr, deleteTarget) }
        val confirmAction = MallConfirmSetDefaultAction(addr, onBack, vm)
        AddressCard(addr, selectAction, deleteAction, confirmAction)
    }
}
