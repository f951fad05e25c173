/*
 * Holds one chat message; client_msg_id and local_status default to null when omitted.
 */
package com.raltelor.raltelor.model

data class Message(
    val msg_id: Int,
    val sender_id: Int,
    val receiver_id: Int,
    val content: String?,
    val created_at: String?,
    val client_msg_id: String? = null,
    val local_status: String? = null
)
