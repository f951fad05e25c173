/*
 * Adapts an element-based content-type lambda to index-based form: each index is looked up in
 * items and that ChatSession is passed to contentType.
 */
package com.raltelor.raltelor.ui.list

import com.raltelor.raltelor.model.ChatSession

class MessageListContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<ChatSession>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
