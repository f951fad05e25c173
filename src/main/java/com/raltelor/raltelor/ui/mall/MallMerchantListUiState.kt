/*
 * Merchant list state; starts loading, with no error and an empty list.
 */
package com.raltelor.raltelor.ui.mall

import api.MallMerchantBrowseItem

data class MallMerchantListUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val merchants: List<MallMerchantBrowseItem> = emptyList(),
)
