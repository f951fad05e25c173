/*
 * Renders a lazy checkout list row by position: the cart item at that index, then a divider.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import api.MallCartItem

class CheckoutItemContent(
    private val items: List<MallCartItem>
) {

    // One checkout line followed by a light divider
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or the lookup throws.
        val line = items[index]
        CheckoutLineRow(line)
        HorizontalDivider(color = Color(0xFFF0F0F0))
    }
}
