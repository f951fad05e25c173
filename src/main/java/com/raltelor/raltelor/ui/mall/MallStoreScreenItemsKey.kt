/*
 * Same index-to-item lookup as the sidebar key; an index outside items throws.
 */
package com.raltelor.raltelor.ui.mall

/** 按下标取条目并映射为列表 key。 */
class MallStoreScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
