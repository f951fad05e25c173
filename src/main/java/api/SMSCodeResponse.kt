package api

// 发送短信验证码响应
data class SMSCodeResponse(
    val success: Boolean?,
    val message: String?,
    val code: Int?
)
