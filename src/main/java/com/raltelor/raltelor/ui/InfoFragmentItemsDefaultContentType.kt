package com.raltelor.raltelor.ui

// Default content type for lazy list items: no type for any item.
internal object InfoFragmentItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
