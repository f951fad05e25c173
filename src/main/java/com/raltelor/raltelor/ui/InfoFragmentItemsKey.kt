/*
 * Maps a list index to the caller's key for the card at that position.
 */
package com.raltelor.raltelor.ui

internal class InfoFragmentItemsKey(
    private val key: (InfoFragment.UserOrderCard) -> Any,
    private val items: List<InfoFragment.UserOrderCard>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
