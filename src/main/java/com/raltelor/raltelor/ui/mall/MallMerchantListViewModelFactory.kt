/*
 * Lets ViewModelProvider build MallMerchantListViewModel with a community id through its
 * constructor; asking it for any other class throws IllegalArgumentException.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MallMerchantListViewModelFactory(private val communityId: Long) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MallMerchantListViewModel::class.java)) {
            return MallMerchantListViewModel(communityId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
