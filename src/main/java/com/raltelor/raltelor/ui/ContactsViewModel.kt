/*
 * Loads the user's friends and pending incoming friend requests from the server, and accepts
 * requests, publishing both lists as read-only StateFlows for the UI. refreshFriends splits one
 * JSON response into the two lists via parseUsers. acceptRequest posts a user id and calls
 * refreshFriends on success. Each call runs on the IO dispatcher, shares one OkHttpClient and
 * sends UserSession's id in x-session-id. Failures are only printed, so previous list values
 * remain.
 */
package com.raltelor.raltelor.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.UserSession
import api.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * ContactsViewModel 负责处理联系人相关的数据逻辑，
 * 例如从服务器获取好友列表并暴露给 UI 使用。
 */
class ContactsViewModel : ViewModel() {

    /**
     * 共享的 OkHttpClient，用于网络请求
     */
    internal val client = OkHttpClient()

    private val _friends = MutableStateFlow<List<FriendInfo>>(emptyList())

    /**
     * 暴露给 UI 的好友列表状态
     */
    val friends: StateFlow<List<FriendInfo>> = _friends

    private val _incomingRequests = MutableStateFlow<List<FriendInfo>>(emptyList())

    /**
     * 暴露给 UI 的待处理好友请求列表
     */
    val incomingRequests: StateFlow<List<FriendInfo>> = _incomingRequests

    /**
     * 从服务器获取最新好友列表
     */
    fun refreshFriends() {
        // execute() below blocks its thread, so the request runs on the IO dispatcher instead of
        // the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val sessionId = UserSession.getSessionId()
            val request = Request.Builder()
                .url("https://app.example/apind/friends/list")
                .addHeader("x-session-id", sessionId ?: "")
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A missing body becomes an empty string, which JSONObject rejects by
                        // throwing; the catch below leaves both lists unchanged.
                        val json = response.body?.string() ?: ""
                        val obj = JSONObject(json)

                        // Friends are stored before requests are parsed, so a non-object element
                        // in requests leaves friends updated while requests keeps its old value.
                        val friendsList = parseUsers(obj, "friends")
                        _friends.value = friendsList

                        val requestList = parseUsers(obj, "requests")
                        _incomingRequests.value = requestList
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 接受好友请求
     */
    fun acceptRequest(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val body = JSONObject().put("user_id", userId).toString()
                .toRequestBody("application/json".toMediaType())
            val sessionId = UserSession.getSessionId()
            val request = Request.Builder()
                .url("https://app.example/apind/friends/accept")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-session-id", sessionId ?: "")
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // 成功后重新获取朋友列表
                        refreshFriends()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 解析 JSON 数组列表
     */
    private fun parseUsers(obj: JSONObject, key: String): List<FriendInfo> {
        // A missing or non-array key gives an empty list, not null; for example, a response
        // without requests clears the pending list.
        val array = obj.optJSONArray(key) ?: JSONArray()
        val list = mutableListOf<FriendInfo>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // Missing fields fall back to 0 and the empty string instead of throwing, so an entry
            // without user_id still appears with id 0.
            val userId = item.optInt("user_id")
            val nickname = item.optString("nickname")
            val avatar = item.str("avatar_url")
            list.add(FriendInfo(userId, nickname, avatar))
        }
        return list
    }
}
