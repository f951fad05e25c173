/*
 * Default key function that returns null for every value it receives.
 */
package com.raltelor.raltelor.ui.detail

private object ChatScreenDefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
