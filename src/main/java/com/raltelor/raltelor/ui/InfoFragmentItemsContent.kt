/*
 * Renders order cards in a lazy list: invoke looks up the card at an index and hands it to the
 * fragment's swipe-reveal card, with hide and detail actions bound to that card.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InfoFragmentItemsContent(
    private val items: List<InfoFragment.UserOrderCard>,
    private val fragment: InfoFragment
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        fragment.SwipeRevealOrderCard(
            item,
            HideOrderAction(item, fragment),
            OpenOrderDetailAction(item, fragment)
        )
    }
}

/**
 * One card of my orders in InfoFragment; the body is InfoFragmentItemsContent.
 */
@Composable
internal fun LazyItemScope.OrderItem(card: InfoFragment.UserOrderCard, fragment: InfoFragment) {
    // A one-element list makes 0 the only valid index.
    InfoFragmentItemsContent(listOf(card), fragment).invoke(this, 0)
}
