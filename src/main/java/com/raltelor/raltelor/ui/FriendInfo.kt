package com.raltelor.raltelor.ui

/**
 * 简单的好友信息数据类，用于列表展示
 *
 * @param user_id 好友的用户 ID
 * @param nickname 好友昵称
 * @param avatar_url 头像 URL
 */
data class FriendInfo(
    val user_id: Int,
    val nickname: String,
    val avatar_url: String?
)
