/*
 * Lets the ViewModel provider build a checkout ViewModel carrying the merchant id given to this
 * factory.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MallCheckoutViewModelFactory(private val merchantId: Long) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class is rejected.
        if (!modelClass.isAssignableFrom(MallCheckoutViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
        return MallCheckoutViewModel(merchantId) as T
    }
}
