/*
 * Immutable snapshot of the product detail screen, replaced by copy on each change; it starts
 * loading, with no error and an empty cart.
 */
package com.raltelor.raltelor.ui.mall

import api.MallCartItem
import api.MallMerchant
import api.MallProduct

data class MallProductDetailUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val merchant: MallMerchant? = null,
    val product: MallProduct? = null,
    val galleryUrls: List<String> = emptyList(),
    val cartQty: Int = 0,
    val cartTotal: Int = 0,
    val cartItems: List<MallCartItem> = emptyList(),
    val cartSheetOpen: Boolean = false,
    val snackbarMessage: String? = null,
)
