/*
 * Builds MallAddressesViewModel, which takes no constructor arguments, for a ViewModelProvider.
 * Any other requested class throws IllegalArgumentException naming that class.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MallAddressesViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MallAddressesViewModel::class.java)) {
            return MallAddressesViewModel() as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
