/*
 * A click action that opens MallOrderDetailActivity for an order card, passing the order's id as
 * order_id.
 */
package com.raltelor.raltelor.ui

import android.content.Intent

import com.raltelor.raltelor.ui.mall.MallOrderDetailActivity

internal class OpenOrderDetailAction(
    private val order: InfoFragment.UserOrderCard,
    private val fragment: InfoFragment,
) : () -> Unit {
    override fun invoke() {
        // Cards whose id is zero or below open nothing.
        if (order.id > 0) {
            val intent = Intent(fragment.requireContext(), MallOrderDetailActivity::class.java).apply {
                putExtra("order_id", order.id)
            }
            fragment.startActivity(intent)
        }
    }
}
