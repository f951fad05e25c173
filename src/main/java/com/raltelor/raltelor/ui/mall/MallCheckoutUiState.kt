/*
 * Holds the checkout screen state and derives per-merchant totals from a cart that may mix
 * merchants, counting only lines whose merchantId matches.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress
import api.MallCartItem
import api.MallMerchant

data class MallCheckoutUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val merchant: MallMerchant? = null,
    val addresses: List<MallAddress> = emptyList(),
    val selectedAddressId: Long? = null,
    val manualPhone: String = "",
    val manualAddress: String = "",
    val cartItems: List<MallCartItem> = emptyList(),
    val paySubmitting: Boolean = false,
    val snackbar: String? = null,
    val finishedOrderId: Long? = null,
) {
    fun linesThisStore(merchantId: Long): List<MallCartItem> =
        cartItems.filter { it.merchantId == merchantId }

    fun hasOtherMerchant(merchantId: Long): Boolean = cartItems.any { it.merchantId != merchantId }

    /**
     * A missing price counts as 0, e.g. 10.0×2 plus null×1 gives 20.0.
     */
    fun subtotal(merchantId: Long): Double =
        linesThisStore(merchantId).sumOf { (it.price ?: 0.0) * it.quantity }

    fun saveAmount(merchantId: Long): Double =
        linesThisStore(merchantId).sumOf { c ->
            val orig = c.originalPrice
            val price = c.price ?: 0.0
            // Only an original price above the price counts, e.g. 12.0 against 10.0 with quantity
            // 3 gives 6.0.
            if (orig != null && orig > price) (orig - price) * c.quantity else 0.0
        }
}
