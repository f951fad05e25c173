/*
 * Renders one product row of the store list, followed by a light divider. Quantity and highlight
 * come from the shared UI state. Cart changes go to the view model.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import api.MallProduct

/** 商品列表的单项：商品行加分隔线。 */
class MallStoreScreenItemContent(
    private val items: List<MallProduct>,
    private val onOpenProductDetail: (Long) -> Unit,
    private val state: State<MallStoreUiState>,
    private val vm: MallStoreViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val product = items[index]
        val st = state.value
        val qty = st.qtyForProduct(product.id)
        val highlighted = st.highlightProductId == product.id
        // The lambda is remembered per callback and product, so the detail handler is reused
        // across recompositions.
        val onOpenDetail = remember(onOpenProductDetail, product) { { onOpenProductDetail(product.id) } }
        // Plus is capped at stock: with stock 3 and qty 3 it sends 3 again. A null stock caps it
        // at 0.
        ProductRow(
            product = product,
            qty = qty,
            highlighted = highlighted,
            onOpenDetail = onOpenDetail,
            onAdd = { vm.addToCart(product.id) },
            // 点击时读取最新数量
            onMinus = { vm.setCartQty(product.id, state.value.qtyForProduct(product.id) - 1) },
            onPlus = {
                val max = product.stock ?: 0
                vm.setCartQty(product.id, (state.value.qtyForProduct(product.id) + 1).coerceAtMost(max))
            },
        )
        HorizontalDivider(
            color = Color(0xFFF0F0F0),
        )
    }
}
