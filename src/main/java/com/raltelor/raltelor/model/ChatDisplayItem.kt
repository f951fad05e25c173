/*
 * Closed set of chat row kinds: a wrapped Message or a time text, each carrying an id.
 */
package com.raltelor.raltelor.model

sealed class ChatDisplayItem {
    abstract val id: String

    data class MessageItem(
        val message: Message,
        override val id: String
    ) : ChatDisplayItem()

    data class Time(
        val text: String,
        override val id: String
    ) : ChatDisplayItem()
}
