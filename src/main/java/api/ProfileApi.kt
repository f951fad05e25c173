/*
 * Wraps three session-authenticated HTTP calls for user profiles around one shared OkHttp client
 * with 30-second connect and read timeouts. Each suspend function switches to Dispatchers.IO,
 * builds a request that carries the session id in the x-session-id header, executes it
 * synchronously and closes the response through use. Reading a profile yields the user object or
 * null, a nickname change folds HTTP, parse and status outcomes into NicknameUpdateResult, and a
 * field update reports through Result. isProfileUpdateSuccess decides which status strings count
 * as success, and the client is the only shared state.
 */
package api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 个人资料相关接口：读取用户资料、修改昵称、更新资料字段。
 */
object ProfileApi {

    private const val BASE = "https://api.example"

    // ── OkHttp 单例 ──
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * GET /apind/yonghuxinxi/{userId}/profile
     * 返回响应中的 "user" JSONObject；HTTP 失败时返回 null。
     */
    suspend fun fetchProfileUser(
        sessionId: String?,
        userId: String,
    ): JSONObject? = withContext(Dispatchers.IO) {
        val url = "$BASE/apind/yonghuxinxi/$userId/profile"
        val request = Request.Builder()
            .url(url)
            .addHeader("x-session-id", sessionId ?: "")
            .build()
        // The blocking execute is fine here because withContext has already moved the call onto
        // the IO dispatcher, and use closes the response on every return path.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body?.string().orEmpty()
            // A body that is not a JSON object throws from the JSONObject constructor out to the
            // caller, while a missing or non-object "user" key gives null.
            JSONObject(body).optJSONObject("user")
        }
    }

    /**
     * 修改昵称的结果：status == "ok" 时 success 为 true；
     * ncstatus 为空字符串时记为 null。
     */
    data class NicknameUpdateResult(
        val success: Boolean,
        val message: String?,
        val ncstatus: String?,
    )

    /**
     * POST /apind/gnc {"nicheng": nicheng}
     * 响应无法解析为 JSON 时，以原始响应文本（为空则为「解析失败」）作为 message。
     */
    suspend fun updateNickname(
        sessionId: String?,
        nicheng: String,
    ): NicknameUpdateResult = withContext(Dispatchers.IO) {
        // body = {"nicheng": nicheng}
        val bodyJson = JSONObject().put("nicheng", nicheng).toString()
        val request = Request.Builder()
            .url("$BASE/apind/gnc")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("x-session-id", sessionId ?: "")
            .build()
        client.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            // The body is read before this check but ignored on HTTP failure, so the message is
            // only the status code, for example "HTTP 500".
            if (!resp.isSuccessful) {
                return@withContext NicknameUpdateResult(
                    success = false,
                    message = "HTTP ${resp.code}",
                    ncstatus = null,
                )
            }
            val js = try {
                JSONObject(bodyStr)
            } catch (_: Exception) {
                return@withContext NicknameUpdateResult(
                    false, bodyStr.takeIf { it.isNotEmpty() } ?: "解析失败", null
                )
            }
            // Any status other than exactly "ok", including a missing one, means failure; unlike
            // isProfileUpdateSuccess, this check neither trims nor lowercases.
            val isOk = js.optString("status", "") == "ok"
            val message = js.optString("message", null)
            // 缺失或为空字符串的 ncstatus 均记为 null
            val ncstatus = (js.optString("ncstatus", null) ?: "").takeIf { it.isNotEmpty() }
            NicknameUpdateResult(isOk, message, ncstatus)
        }
    }

    /**
     * status 去除首尾空白并转小写后为 "ok" 或 "success" 即视为成功。
     */
    internal fun isProfileUpdateSuccess(status: String): Boolean {
        // For example " OK " becomes "ok" and passes, "Success" passes, and "done" fails.
        val v = status.trim().lowercase()
        return v == "ok" || v == "success"
    }

    /**
     * POST /apind/gnc/update_profile，请求体为 fields 组成的 JSON 对象。
     * 成功时返回响应中的 message；失败时以 message（缺省「保存失败」）作为异常信息。
     */
    suspend fun updateProfileFields(
        sessionId: String?,
        fields: Map<String, Any?>,
    ): Result<String?> = withContext(Dispatchers.IO) {
        // An empty map fails before any request is sent.
        if (fields.isEmpty()) return@withContext Result.failure(IllegalArgumentException("参数为空"))
        // Values go through JSONObject.put, where a null value leaves its key out of the body.
        val bodyJson = JSONObject().also { js ->
            for ((k, v) in fields) js.put(k, v)
        }.toString()
        val request = Request.Builder()
            .url("$BASE/apind/gnc/update_profile")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("x-session-id", sessionId ?: "")
            .build()
        client.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(Exception("HTTP ${resp.code}"))
            }
            val js = try {
                JSONObject(bodyStr)
            } catch (_: Exception) {
                // 兜底：再次解析，status 为空时改看布尔字段 "ok"
                try {
                    val fallback = JSONObject(bodyStr)
                    val fallbackStatus = fallback.optString("status", "")
                        .ifEmpty { if (fallback.optBoolean("ok")) "ok" else "" }
                    if (isProfileUpdateSuccess(fallbackStatus)) {
                        return@withContext Result.success(fallback.optString("message", null))
                    }
                } catch (_: Exception) {
                }
                return@withContext Result.failure(Exception("保存失败"))
            }
            // With no status, the boolean "ok" decides.
            val status = js.optString("status", "").ifEmpty { if (js.optBoolean("ok")) "ok" else "" }
            if (isProfileUpdateSuccess(status)) {
                Result.success(js.optString("message", null))
            } else {
                // On failure the server's message becomes the exception text, and 保存失败 is used
                // only when the message key is absent.
                Result.failure(Exception(js.optString("message", "保存失败")))
            }
        }
    }
}
