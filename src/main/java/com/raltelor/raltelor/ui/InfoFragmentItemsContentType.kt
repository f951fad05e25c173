/*
 * Maps a list index to the caller's content type for that card; bad indices throw.
 */
package com.raltelor.raltelor.ui

internal class InfoFragmentItemsContentType(
    private val contentType: (InfoFragment.UserOrderCard) -> Any?,
    private val items: List<InfoFragment.UserOrderCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
