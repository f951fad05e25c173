/*
 * Adapts an item-based contentType function to the index-based form a lazy list asks for.
 */
package com.raltelor.raltelor.ui.mall

class CategorySidebarItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
