package com.raltelor.raltelor.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.raltelor.raltelor.model.ChatSession
import com.raltelor.raltelor.model.Message
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 1:1 chat: the conversation list, the open conversation's messages, sending, and a WebSocket for
 * messages that arrive while the app runs.
 *
 * The session is the one the app writes for chat into `app_prefs` (`session_id`, `user_id`: the
 * login screen and the NativeChat plugin), read afresh on every call. A later write there (the
 * login screen writes it after the login listeners ran) reconnects the socket and reloads the list.
 *
 * Server (https://api.example/, header x-session-id):
 *   GET  chat/sessions              -> {success, sessions: [ChatSession]}
 *   GET  chat/messages?other_id=    -> {success, messages: [Message]}
 *   POST chat/send   {receiver_id, content, client_msg_id} -> {success, message: Message}
 *   POST chat/read | chat/unread | chat/hide | chat/delete  {other_id} -> {success}
 *   WebSocket wss://api.example/chat/ws -> text frames {"type":"message","message": Message}
 */
class ChatManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _chatSessions = MutableStateFlow<List<ChatSession>>(emptyList())
    /** The conversation list, newest first. */
    val chatSessions: StateFlow<List<ChatSession>> = _chatSessions.asStateFlow()

    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    /** The loaded conversation, oldest first, plus what arrived over the socket since. */
    val currentMessages: StateFlow<List<Message>> = _currentMessages.asStateFlow()

    /** The signed-in user's id, 0 when there is none. */
    val userId: Int
        get() = prefs.getString(KEY_USER_ID, null)?.toIntOrNull() ?: 0

    private val sessionId: String?
        get() = prefs.getString(KEY_SESSION_ID, null)?.takeIf { it.isNotBlank() }

    @Volatile private var socket: WebSocket? = null
    @Volatile private var socketWanted = false
    @Volatile private var chatViewActive = false
    @Volatile private var openPeerId = 0
    private val localIds = AtomicInteger(0)

    // Kept in a field: SharedPreferences holds its listeners only weakly.
    private val sessionPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_SESSION_ID && socketWanted) {
            closeSocket()
            connectSocket()
            refreshChatSessions()
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(sessionPrefsListener)
    }

    fun connectSocket() {
        socketWanted = true
        if (socket != null) return
        val sid = sessionId ?: return
        val request = Request.Builder().url(SOCKET_URL).header("x-session-id", sid).build()
        socket = http.newWebSocket(request, SocketListener())
    }

    fun disconnectSocket() {
        socketWanted = false
        closeSocket()
    }

    fun clearCache() {
        openPeerId = 0
        _chatSessions.value = emptyList()
        _currentMessages.value = emptyList()
    }

    fun setChatViewActive(active: Boolean) {
        chatViewActive = active
    }

    fun refreshChatSessions() {
        scope.launch {
            val body = call("GET", "chat/sessions") ?: return@launch
            _chatSessions.value = gson.fromJson(body.getAsJsonArray("sessions"), Array<ChatSession>::class.java).toList()
        }
    }

    fun loadChatMessages(otherUserId: Int) {
        openPeerId = otherUserId
        scope.launch {
            val body = call("GET", "chat/messages?other_id=$otherUserId") ?: return@launch
            val history = gson.fromJson(body.getAsJsonArray("messages"), Array<Message>::class.java).toList()
            val confirmed = history.mapNotNull { it.client_msg_id }.toSet()
            // Own messages still sending or failed stay after the history, so a reload keeps them.
            _currentMessages.update { current ->
                history + current.filter {
                    it.local_status != null && it.receiver_id == otherUserId && it.client_msg_id !in confirmed
                }
            }
        }
    }

    fun markMessagesAsRead(otherUserId: Int) {
        scope.launch {
            call("POST", "chat/read", peerBody(otherUserId)) ?: return@launch
            _chatSessions.update { list ->
                list.map { if (it.other_id == otherUserId) it.copy(unread_count = 0) else it }
            }
        }
    }

    /** Swipe action: the conversation counts as unread again until it is read. */
    fun markAsUnread(otherUserId: Int) {
        scope.launch {
            call("POST", "chat/unread", peerBody(otherUserId)) ?: return@launch
            refreshChatSessions()
        }
    }

    /** Swipe action: the conversation leaves the list until a new message comes. */
    fun hideChatSession(otherUserId: Int) {
        scope.launch {
            call("POST", "chat/hide", peerBody(otherUserId)) ?: return@launch
            _chatSessions.update { list -> list.filter { it.other_id != otherUserId } }
        }
    }

    /** Swipe action: the conversation and its history are removed for this user. */
    fun deleteChatSession(otherUserId: Int) {
        scope.launch {
            call("POST", "chat/delete", peerBody(otherUserId)) ?: return@launch
            _chatSessions.update { list -> list.filter { it.other_id != otherUserId } }
            _currentMessages.update { list -> list.filter { otherUserId != it.sender_id && otherUserId != it.receiver_id } }
        }
    }

    fun sendMessage(otherUserId: Int, text: String) {
        val local = Message(
            msg_id = -localIds.incrementAndGet(),
            sender_id = userId,
            receiver_id = otherUserId,
            content = text,
            created_at = LocalDateTime.now(ZoneOffset.UTC).format(TIME_FORMAT),
            client_msg_id = UUID.randomUUID().toString(),
            local_status = STATUS_SENDING
        )
        _currentMessages.update { it + local }
        post(local)
    }

    fun retryFailedMessage(otherUserId: Int, clientMsgId: String) {
        val failed = _currentMessages.value.firstOrNull {
            it.client_msg_id == clientMsgId && it.local_status == STATUS_FAILED
        } ?: return
        val retry = failed.copy(receiver_id = otherUserId, local_status = STATUS_SENDING)
        replaceByClientId(retry)
        post(retry)
    }

    /** The peer's avatar from the conversation list, else the default avatar. */
    fun avatarURL(senderId: Int): String =
        _chatSessions.value.firstOrNull { it.other_id == senderId }?.avatar_url ?: DEFAULT_AVATAR

    private fun post(message: Message) {
        scope.launch {
            val body = JsonObject().apply {
                addProperty("receiver_id", message.receiver_id)
                addProperty("content", message.content)
                addProperty("client_msg_id", message.client_msg_id)
            }
            val sent = call("POST", "chat/send", body)?.getAsJsonObject("message")
            if (sent == null) {
                replaceByClientId(message.copy(local_status = STATUS_FAILED))
            } else {
                upsert(gson.fromJson(sent, Message::class.java))
                refreshChatSessions()
            }
        }
    }

    /** Adds a server message, replacing the local copy with the same client id or the same msg_id. */
    private fun upsert(message: Message) {
        _currentMessages.update { list ->
            val index = list.indexOfFirst {
                it.msg_id == message.msg_id ||
                    (message.client_msg_id != null && it.client_msg_id == message.client_msg_id)
            }
            if (index < 0) list + message else list.toMutableList().also { it[index] = message }
        }
    }

    private fun replaceByClientId(message: Message) {
        _currentMessages.update { list ->
            list.map { if (it.client_msg_id == message.client_msg_id && it.local_status != null) message else it }
        }
    }

    private fun onIncoming(message: Message) {
        upsert(message)
        if (chatViewActive && message.sender_id == openPeerId) {
            markMessagesAsRead(openPeerId)
        }
        refreshChatSessions()
    }

    private fun closeSocket() {
        socket?.close(1000, null)
        socket = null
    }

    private fun peerBody(otherUserId: Int) = JsonObject().apply { addProperty("other_id", otherUserId) }

    /** One call to the chat server; the parsed body when it says success, else null. */
    private fun call(method: String, path: String, json: JsonObject? = null): JsonObject? {
        val sid = sessionId ?: return null
        val request = Request.Builder()
            .url(BASE_URL + path)
            .header("x-session-id", sid)
            .method(method, json?.toString()?.toRequestBody(JSON))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val body = gson.fromJson(response.body?.string().orEmpty(), JsonObject::class.java)
                body?.takeIf { response.isSuccessful && it.get("success")?.asBoolean == true }
            }
        } catch (e: Exception) {
            Log.w(TAG, "$method $path failed: ${e.message}")
            null
        }
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== socket) return
            val frame = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
            if (frame.get("type")?.asString == "message") {
                onIncoming(gson.fromJson(frame.getAsJsonObject("message"), Message::class.java))
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === socket) socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== socket) return
            Log.w(TAG, "chat socket failed: ${t.message}")
            socket = null
            // A refused upgrade (e.g. an unknown session) waits for the next connectSocket; a lost
            // connection is retried while the app still wants the socket.
            if (response != null) return
            scope.launch {
                delay(RECONNECT_DELAY_MS)
                if (socketWanted) connectSocket()
            }
        }
    }

    companion object {
        private const val TAG = "ChatManager"
        private const val PREFS = "app_prefs"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_USER_ID = "user_id"
        private const val BASE_URL = "https://api.example/"
        private const val SOCKET_URL = "wss://api.example/chat/ws"
        private const val STATUS_SENDING = "sending"
        private const val STATUS_FAILED = "failed"
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val DEFAULT_AVATAR = "https://avatars.example/static/img/default-avatar.png"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @Volatile private var instance: ChatManager? = null

        fun getInstance(context: Context): ChatManager =
            instance ?: synchronized(this) {
                instance ?: ChatManager(context).also { instance = it }
            }
    }
}
