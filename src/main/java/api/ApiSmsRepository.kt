/*
 * Sends a register-scene SMS code request as a string map and wraps every outcome in a Result. It
 * succeeds only for a 2xx reply with a parsed body, and fails on an empty body, any other status
 * code, or any thrown exception.
 */
package api

import android.os.Build
import java.util.UUID

/**
 * 发送短信验证码，请求时附带自动生成的 client_fingerprint。
 */
object ApiSmsRepository {

    private fun clientFingerprint(): String {
        // A fresh random UUID is made on each call, so the fingerprint differs between requests.
        val deviceId = UUID.randomUUID().toString()
        val model = Build.MODEL ?: "unknown"
        val os = Build.VERSION.RELEASE ?: "unknown"
        return "idfv:$deviceId|model:$model|Android:$os"
    }

    /**
     * 调用服务器发送短信验证码接口
     */
    suspend fun requestSmsCode(phone: String): Result<SMSCodeResponse> {
        return try {
            val req = mapOf(
                "phone" to phone,
                "scene" to "register",
                "client_fingerprint" to clientFingerprint()
            )
            val resp = ApiSmsClient.service.requestSmsCode(req)
            if (resp.isSuccessful) {
                val body = resp.body()
                if (body != null) Result.success(body)
                else Result.failure(Exception("解析失败：返回为空"))
            } else {
                Result.failure(Exception("网络错误 ${resp.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
