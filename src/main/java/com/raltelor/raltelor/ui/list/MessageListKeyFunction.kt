/*
 * Adapts an element-based key lambda to index-based form by passing items[i] to key, so each row's
 * key comes from its ChatSession.
 */
package com.raltelor.raltelor.ui.list

import com.raltelor.raltelor.model.ChatSession

class MessageListKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<ChatSession>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
