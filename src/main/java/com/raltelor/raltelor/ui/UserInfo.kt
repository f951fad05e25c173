package com.raltelor.raltelor.ui

/**
 * Another user's profile as shown on UserProfileActivity.
 */
data class UserInfo(
    val user_id: Int,
    val username: String,
    val avatar: String?,
    val nicheng: String?,
    val bio: String?
)
