package com.raltelor.raltelor.ui.mall

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always yields null as the key.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
