/*
 * Immutable state for one store screen. The view model replaces it through copy, and the helper
 * members derive the visible product list and this store's cart figures from it.
 */
package com.raltelor.raltelor.ui.mall

import api.MallCartItem
import api.MallCategory
import api.MallMerchant
import api.MallProduct

data class MallStoreUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val merchant: MallMerchant? = null,
    val categories: List<MallCategory> = emptyList(),
    val sortedCategoryKeys: List<String> = emptyList(),
    val groups: Map<String, List<MallProduct>> = emptyMap(),
    val activeCategoryKey: String = "all",
    val cartItems: List<MallCartItem> = emptyList(),
    val snackbarMessage: String? = null,
    val highlightProductId: Long? = null,
    val cartSheetOpen: Boolean = false,
    /** 地址管理 doorplate 短摘要 */
    val headerAddressSubtitle: String? = null,
) {
    /**
     * With key "all", the groups are concatenated in sortedCategoryKeys order. Otherwise only the
     * active group is returned, or an empty list if that key has no group.
     */
    val visibleProducts: List<MallProduct>
        get() =
            if (activeCategoryKey == "all") {
                buildList {
                    for (k in sortedCategoryKeys) {
                        this += groups[k].orEmpty()
                    }
                }
            } else {
                groups[activeCategoryKey].orEmpty()
            }

    fun qtyForProduct(productId: Long): Int =
        cartItems.find { it.productId == productId }?.quantity ?: 0

    /**
     * A null price counts as zero. For example, lines of 12.5 x 2 and null x 3 sum to 25.0.
     */
    fun cartSubtotalThisStore(merchantId: Long): Double =
        cartItems.filter { it.merchantId == merchantId }.sumOf { (it.price ?: 0.0) * it.quantity }

    fun cartCountThisStore(merchantId: Long): Int =
        cartItems.filter { it.merchantId == merchantId }.sumOf { it.quantity }

    /** 本店购物车内「原价 − 现价」累计。 */
    fun saveAmountThisStore(merchantId: Long): Double =
        cartItems.filter { it.merchantId == merchantId }.sumOf { line ->
            val list = line.originalPrice
            val p = line.price ?: 0.0
            // A line counts only when its original price exceeds the effective price. For example,
            // 10.0 against 8.0 at quantity 3 saves 6.0.
            if (list != null && list > p) (list - p) * line.quantity else 0.0
        }

    /**
     * True as soon as any cart line belongs to a different merchant, and false for an empty cart.
     */
    fun hasOtherMerchant(merchantId: Long): Boolean =
        cartItems.any { it.merchantId != merchantId }
}
