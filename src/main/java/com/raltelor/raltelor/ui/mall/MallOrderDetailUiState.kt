/*
 * Holds the order detail screen state. loading starts true so the spinner shows before the first
 * result arrives, and itemImages maps a productId to its image URL.
 */
package com.raltelor.raltelor.ui.mall

import api.MallOrder
import api.MallOrderItem

data class MallOrderDetailUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val order: MallOrder? = null,
    val items: List<MallOrderItem> = emptyList(),
    val itemImages: Map<Long, String> = emptyMap()
)
