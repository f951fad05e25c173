package com.raltelor.raltelor.ui

internal class HideOrderAction(
    private val order: InfoFragment.UserOrderCard,
    private val fragment: InfoFragment,
) : () -> Unit {
    override fun invoke() {
        // Only orders with a real id are remembered as hidden
        if (order.id > 0) {
            fragment.hiddenOrderIds.add(order.id)
            fragment.saveHiddenOrderIds(fragment.hiddenOrderIds)
        }
        // The card leaves the visible list even when its id is not persisted.
        fragment.ordersState.value = fragment.ordersState.value.filterNot { it.id == order.id }
    }
}
