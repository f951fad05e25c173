package com.raltelor.raltelor.ui

/**
 * One user found by the add-friend search.
 */
data class UserBasicInfo(
    val userId: Int,
    val nickname: String,
    val avatarUrl: String?
)
