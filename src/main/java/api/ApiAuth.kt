/*
 * Sends the account requests as JSON POSTs through one shared OkHttp client and gives each caller
 * a Result on OkHttp's background thread. Each public method builds a JSONObject body and hands it
 * to the private post. post adds the x-session-id header when a session id is given, enqueues the
 * call, and turns a transport error, a non-2xx status or a non-JSON body into a failure. The
 * public methods then map the parsed JSON into their own result type. login also passes the
 * returned fields to UserSession.saveSession before it calls back, so the save has already run
 * when the callback starts.
 */
package api

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 账号接口：登录、短信注册、注销账户、上传推送 token。
 * 回调在 OkHttp 的后台线程执行。
 */
object ApiAuth {

    /**
     * Every path is appended to this as it is, and the paths all begin with a slash.
     */
    private const val BASE = "https://api.example"

    /**
     * One client serves all four calls. A connect or read that stalls past 10 seconds reaches
     * onFailure as an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // 登录响应
    data class LoginResponse(
        val success: Boolean,
        val session_id: String?,
        val user_id: String?,
        val message: String?
    )

    // 注册响应
    data class RegisterResponse(
        val success: Boolean,
        val message: String?
    )

    /**
     * POST /api/auth/login {"phone", "password"}
     * 登录成功时先保存会话（UserSession.saveSession），再回调。
     */
    fun login(ctx: Context, phone: String, password: String, cb: (Result<LoginResponse>) -> Unit) {
        val body = JSONObject().put("phone", phone).put("password", password)
        // Passing null means the login request carries no x-session-id header.
        post("/api/auth/login", body, null) { result ->
            cb(result.map { js ->
                val resp = LoginResponse(
                    success = js.optBoolean("success", false),
                    session_id = js.str("session_id"),
                    user_id = js.str("user_id"),
                    message = js.str("message")
                )
                // Only a reply with success true reaches saveSession. A missing user_id is stored
                // as an empty string.
                if (resp.success) {
                    UserSession.saveSession(
                        ctx,
                        userId = resp.user_id ?: "",
                        email = js.str("email"),
                        sessionId = resp.session_id,
                        nickname = js.str("nicheng"),
                        isVip = js.optBoolean("isVip", false),
                        isPlus = js.optBoolean("isPlus", false),
                        raltelorCoinBalance = js.optInt("raltelorCoinBalance", 0),
                        avatarUrl = js.str("avatar_url")
                    )
                }
                // A rejected login still arrives as Result.success with success = false and the
                // server's message. Only transport, status or parse problems become failures.
                resp
            })
        }
    }

    /**
     * POST /api/auth/register {"phone", "code", "password"}
     */
    @Suppress("UNUSED_PARAMETER")
    fun register(ctx: Context, phone: String, code: String, password: String, cb: (Result<RegisterResponse>) -> Unit) {
        // ctx is not used here, so the annotation above silences the warning.
        val body = JSONObject().put("phone", phone).put("code", code).put("password", password)
        post("/api/auth/register", body, null) { result ->
            cb(result.map { js -> RegisterResponse(js.optBoolean("success", false), js.str("message")) })
        }
    }

    /**
     * POST /api/auth/delete_account（header x-session-id）
     * 回调 true 表示服务器已删除账户。
     */
    @Suppress("UNUSED_PARAMETER")
    fun deleteAccount(ctx: Context, sessionId: String?, cb: (Result<Boolean>) -> Unit) {
        // The body is an empty JSON object, and the session travels only in the header. The
        // callback gets true only when the reply holds success true.
        post("/api/auth/delete_account", JSONObject(), sessionId) { result ->
            cb(result.map { js -> js.optBoolean("success", false) })
        }
    }

    /**
     * POST /api/auth/device_token {"token"}（header x-session-id），不关心结果，只记日志。
     */
    fun uploadDeviceToken(token: String, sessionId: String?) {
        // No caller hears the outcome. A rejection and a transport failure are both only logged as
        // warnings.
        post("/api/auth/device_token", JSONObject().put("token", token), sessionId) { result ->
            result.onSuccess { js ->
                if (!js.optBoolean("success", false)) Log.w("ApiAuth", "上传 token 失败: ${js.str("message")}")
            }.onFailure { e ->
                Log.w("ApiAuth", "上传 token 失败: ${e.message}")
            }
        }
    }

    /**
     * 异步 POST JSON；非 2xx 或响应不是 JSON 时回调 Result.failure。
     */
    private fun post(path: String, body: JSONObject, sessionId: String?, cb: (Result<JSONObject>) -> Unit) {
        val builder = Request.Builder()
            .url("$BASE$path")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // With a null session id the header is left out.
        if (sessionId != null) builder.addHeader("x-session-id", sessionId)
        // enqueue returns at once. Both overrides below run on OkHttp's dispatcher thread.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every branch, and cb runs only after that.
                val result = response.use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // For example, a 404 reply becomes a failure whose message ends in 404,
                        // and its body is ignored.
                        Result.failure(Exception("网络错误 ${resp.code}"))
                    } else {
                        // A missing body becomes an empty string, and JSONObject("") throws.
                        // runCatching turns that exception into a failure.
                        runCatching { JSONObject(text) }
                    }
                }
                cb(result)
            }
        })
    }
}

// JSON null 与缺失的键都记为 null
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
