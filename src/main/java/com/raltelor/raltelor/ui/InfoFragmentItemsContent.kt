package com.raltelor.raltelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InfoFragmentItemsContent(
    private val items: List<InfoFragment.UserOrderCard>,
    private val fragment: InfoFragment
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both actions are built on each call and capture this row's item, so each card acts only
        // on its own item.
        fragment.SwipeRevealOrderCard(
            item,
            InfoFragmentOrderCardAction1(item, fragment),
            InfoFragmentOrderCardAction2(item, fragment)
        )
    }
}
