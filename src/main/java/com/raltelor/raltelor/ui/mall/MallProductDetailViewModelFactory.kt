/*
 * Lets the lifecycle library build MallProductDetailViewModel with the merchant and product ids;
 * asking for any other class throws.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

internal class MallProductDetailViewModelFactory(
    private val merchantId: Long,
    private val productId: Long,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast holds because this check passed.
        if (modelClass.isAssignableFrom(MallProductDetailViewModel::class.java)) {
            return MallProductDetailViewModel(merchantId, productId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
