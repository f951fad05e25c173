/*
 * Builds MallOrderDetailViewModel with a fixed order id, which ViewModelProvider cannot pass on
 * its own; a request for any other class throws IllegalArgumentException.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MallOrderDetailViewModelFactory(private val orderId: Long) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MallOrderDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MallOrderDetailViewModel(orderId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: $modelClass")
    }
}
