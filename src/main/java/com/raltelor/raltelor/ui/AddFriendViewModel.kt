/*
 * Searches users by text and sends friend requests over HTTP, exposing each result through a
 * read-only StateFlow over a private MutableStateFlow. searchUser checks the query on the caller's
 * thread, then on Dispatchers.IO sets loading, fetches a JSON array and replaces results, while
 * failures go to error. addFriend posts the user id, marks it in pendingUsers on success, notifies
 * UserSession and shows the outcome in a Toast. Both send the session id header, or an empty value
 * when there is no session.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import api.UserSession
import api.str

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class AddFriendViewModel : ViewModel() {

    /**
     * One client serves every request from this model, so its connection pool is reused across
     * searches and friend requests.
     */
    private val client = OkHttpClient()

    private val _sentRequests = MutableStateFlow<Set<Int>>(emptySet())
    val sentRequests: StateFlow<Set<Int>> = _sentRequests

    private val _pendingUsers = MutableStateFlow<Set<Int>>(emptySet())
    val pendingUsers: StateFlow<Set<Int>> = _pendingUsers

    private val _results = MutableStateFlow<List<UserBasicInfo>>(emptyList())
    val results: StateFlow<List<UserBasicInfo>> = _results

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun searchUser(query: String) {
        // A blank query, meaning empty or whitespace only, never reaches the network: it sets an
        // error and clears results straight away.
        if (query.isBlank()) {
            _error.value = "请输入昵称或用户ID"
            _results.value = emptyList()
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _loading.value = true
            _error.value = null

            // The query is URL-encoded as UTF-8, so spaces become plus signs: "li ming" is sent as
            // query=li+ming.
            val url = "https://server.example/apind/searchusers/search?query=${URLEncoder.encode(query, "UTF-8")}"
            val request = Request.Builder()
                .url(url)
                .addHeader("x-session-id", UserSession.getSessionId() ?: "")
                .build()
            try {
                // use closes the response even when parsing throws. A malformed body is caught
                // below as a network error, and a non-2xx reply sets error but keeps the previous
                // results.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        _error.value = "服务器错误: ${response.code}"
                    } else {
                        // 解析 JSON 数组 => List<UserBasicInfo>
                        val bodyStr = response.body?.string() ?: ""
                        val jsonArr = JSONArray(bodyStr)
                        val temp = mutableListOf<UserBasicInfo>()
                        for (i in 0 until jsonArr.length()) {
                            val obj = jsonArr.getJSONObject(i)
                            // optInt and optString fall back to 0 and an empty string when a key
                            // is missing, so an entry without user_id still appears, with id 0.
                            temp.add(
                                UserBasicInfo(
                                    userId = obj.optInt("user_id"),
                                    nickname = obj.optString("nickname"),
                                    avatarUrl = obj.str("avatar_url")
                                )
                            )
                        }
                        _results.value = temp
                    }
                }
            } catch (e: Exception) {
                _error.value = "网络错误: ${e.message}"
            } finally {
                // Runs after success, server error and exception alike, so loading is always
                // reset.
                _loading.value = false
            }
        }
    }

    // 发送添加好友请求
    fun addFriend(context: Context, userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val json = JSONObject().apply {
                put("user_id", userId)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("https://server.example/apind/friends/request")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-session-id", UserSession.getSessionId() ?: "")
                .build()

            val resultMessage = try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // 标记已发送
                        _pendingUsers.update { it + userId }
                        // update is atomic and the set ignores duplicates, so a second success for
                        // the same id leaves pendingUsers unchanged. The change notice is sent
                        // only on a 2xx reply.
                        UserSession.notifyFriendChanged()

                        "好友申请已发送"
                    } else {
                        "请求失败(${response.code})"
                    }
                }
            } catch (e: IOException) {
                "网络异常: ${e.message}"
            }

            // 回到主线程提示
            withContext(Dispatchers.Main) {
                // Toast must be shown on the main thread, which is why the code switches away from
                // the IO dispatcher.
                Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
