package api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call runs on Dispatchers.IO and reports any exception as Result.failure instead of
 * throwing.
 */
object ApiServiceRepository {
    /**上传位置到服务器*/
    suspend fun uploadLocation(
        userId: String,
        latitude: Double,
        longitude: Double,
        sessionId: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val request = LocationUploadRequest(userId, latitude, longitude)
            val response = ApiServiceClient.service.uploadLocation(request, sessionId)
            if (response.isSuccessful) {
                val json = response.body()
                // A missing body, or a missing or false success flag, counts as failure.
                val success = json?.success == true
                val message = json?.message ?: ""
                if (success) {
                    println("✅ 上传位置成功")
                    Result.success(true)
                } else {
                    println("❌ 上传位置失败: $message")
                    // An empty server message falls back to the default failure text.
                    Result.failure(Exception(message.ifEmpty { "上传位置失败" }))
                }
            } else {
                // Non-2xx responses fail with only the HTTP status code.
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**获取当前位置信息*/
    suspend fun getCurrentLocation(sessionId: String? = null): Result<CurrentLocationResponse> = withContext(Dispatchers.IO) {
        try {
            val response = ApiServiceClient.service.getCurrentLocation(sessionId)
            if (response.isSuccessful) {
                val json = response.body()
                // The body is returned unchanged, and only when success is true.
                if (json != null && json.success == true) {
                    Result.success(json)
                } else {
                    val message = json?.message ?: "获取当前位置信息失败"
                    Result.failure(Exception(message))
                }
            } else {
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**上传日志到服务器*/
    @Suppress("unused")
    suspend fun uploadLog(
        message: String,
        userId: String? = "未登录"
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // An explicit null gets the same placeholder as the default argument.
            val request = AppLogUploadRequest(message, userId ?: "未登录")
            val response = ApiServiceClient.service.uploadLog(request)
            if (response.isSuccessful) {
                // Any 2xx counts as success; the body is not checked.
                Result.success(Unit)
            } else {
                Result.failure(Exception("网络错误 ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
