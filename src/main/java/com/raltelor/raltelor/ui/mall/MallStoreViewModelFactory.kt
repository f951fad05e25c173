/*
 * Builds MallStoreViewModel with a merchant id and highlight product id fixed at construction, so
 * the provider can create it with arguments.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MallStoreViewModelFactory(
    private val merchantId: Long,
    private val highlightPid: Long?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MallStoreViewModel::class.java)) {
            // This cast holds because the requested class was just checked to be assignable from
            // MallStoreViewModel.
            return MallStoreViewModel(merchantId, highlightPid) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
