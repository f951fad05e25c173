package com.raltelor.raltelor.ui.mall

object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and always yields null as the content type.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
