/*
 * Stores addr in the shared deleteTarget state, so composables that read that state recompose with
 * this address as the target.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.runtime.MutableState

import api.MallAddress

internal class MallDeleteTargetAction(
    private val addr: MallAddress,
    private val deleteTarget: MutableState<MallAddress?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = addr
    }
}
