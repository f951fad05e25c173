package com.raltelor.raltelor.ui.mall

/** items 的默认 contentType：对任意条目都返回 null。 */
object MallStoreScreenItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it accepts any item and can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
