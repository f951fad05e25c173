package com.raltelor.raltelor.ui

// ==================== 登录结果 ====================
data class LoginResult(
    val username: String,
    val email: String,
    val isVip: String,
    val userId: String,
    val isPlus: String,
    val vipExpiration: String,
    val plusExpiration: String,
    val sessionId: String,
    val nicheng: String,
    val mood: String,
    val todo: String,
    val raltelorCoinBalance: Int = 0
)
