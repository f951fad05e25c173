/*
 * Holds one conversation summary; avatar, last message and last time may be null.
 */
package com.raltelor.raltelor.model

data class ChatSession(
    val other_id: Int,
    val nickname: String,
    val avatar_url: String?,
    val lastMessage: String?,
    val lastTime: String?,
    val unread_count: Int
)
