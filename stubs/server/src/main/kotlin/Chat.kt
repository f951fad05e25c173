// Part of the stand-in server for the app's hosts (api.example, ...), used for local runs and tests only.
package stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/*
 * 1:1 chat for the app's ChatManager. Every call needs header x-session-id (else HTTP 401
 * {"success":false,"message":"登录已过期，请重新登录"}); refusals are HTTP 200 {"success":false,"message":…}.
 * A Message is {msg_id, sender_id, receiver_id, content, created_at ("yyyy-MM-dd HH:mm:ss", UTC),
 * client_msg_id?}; a ChatSession is {other_id, nickname, avatar_url, lastMessage, lastTime, unread_count}.
 *
 * Host api.example:
 *   GET  /chat/ws                 WebSocket upgrade. The server sends text frames
 *                                 {"type":"message","message":Message} for each message the user
 *                                 sends or receives, to every open socket of both users.
 *   GET  /chat/sessions           -> {success, sessions:[ChatSession]}, latest message first; a
 *                                 conversation shows once it has a message the user has not
 *                                 hidden or deleted.
 *   GET  /chat/messages?other_id= -> {success, messages:[Message]}, oldest first.
 *   POST /chat/send   {receiver_id, content, client_msg_id} -> {success, message:Message}; the same
 *                                 client_msg_id from the same sender answers the message already
 *                                 made (a retry is not sent twice).
 *        -> {success:false, message:"消息不能为空" | "用户不存在"}
 *   POST /chat/read   {other_id}  the other user's messages to me are read -> {success}
 *   POST /chat/unread {other_id}  the conversation counts as unread (at least 1) until read -> {success}
 *   POST /chat/hide   {other_id}  the conversation leaves my list until a new message -> {success}
 *   POST /chat/delete {other_id}  the conversation and its history so far go for me only -> {success}
 */
object Chat : Module {
    private const val API = "api.example"

    private class ChatMessage(
        val id: Int,
        val senderId: Int,
        val receiverId: Int,
        val content: String,
        val createdAt: String,
        val clientMsgId: String?,
        var read: Boolean = false,
    )

    /** What one user did to one conversation: message ids up to these are hidden / deleted for them. */
    private class PeerState(var hiddenUpTo: Int = 0, var deletedUpTo: Int = 0, var markedUnread: Boolean = false)

    // All guarded by Store.locked.
    private val messages = ArrayList<ChatMessage>()
    private val states = HashMap<Pair<Int, Int>, PeerState>()   // (owner, peer) -> state
    private val sockets = HashMap<Int, MutableSet<WebSocket>>()  // user id -> open sockets
    private var nextId = 1

    override fun handle(r: Req): MockResponse? {
        if (r.host != API || !r.path.startsWith("/chat/")) return null
        val u = r.sessionUser() ?: return notSignedIn()
        return when {
            r.on("GET", API, "/chat/ws") -> socket(u.id)
            r.on("GET", API, "/chat/sessions") -> sessions(u.id)
            r.on("GET", API, "/chat/messages") -> history(u.id, r.str("other_id")?.toIntOrNull() ?: 0)
            r.on("POST", API, "/chat/send") -> send(u.id, r)
            r.method == "POST" && r.path in setOf("/chat/read", "/chat/unread", "/chat/hide", "/chat/delete") ->
                peerAction(u.id, r.path.removePrefix("/chat/"), r.str("other_id")?.toIntOrNull() ?: 0)
            else -> null
        }
    }

    private fun socket(userId: Int): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Store.locked { sockets.getOrPut(userId) { LinkedHashSet() }.add(webSocket) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Store.locked { sockets[userId]?.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Store.locked { sockets[userId]?.remove(webSocket) }
        }
    })

    private fun state(owner: Int, peer: Int) = states.getOrPut(owner to peer) { PeerState() }

    private fun peerOf(m: ChatMessage, userId: Int) = if (m.senderId == userId) m.receiverId else m.senderId

    /** The pair's messages the owner still sees, oldest first. */
    private fun visible(owner: Int, peer: Int): List<ChatMessage> {
        val deletedUpTo = states[owner to peer]?.deletedUpTo ?: 0
        return messages.filter { it.id > deletedUpTo && peerOf(it, owner) == peer && (it.senderId == owner || it.receiverId == owner) }
    }

    private fun toJson(m: ChatMessage) = mapOf(
        "msg_id" to m.id,
        "sender_id" to m.senderId,
        "receiver_id" to m.receiverId,
        "content" to m.content,
        "created_at" to m.createdAt,
        "client_msg_id" to m.clientMsgId,
    )

    private fun sessions(userId: Int): MockResponse = Store.locked {
        val peers = messages.filter { it.senderId == userId || it.receiverId == userId }.map { peerOf(it, userId) }.toSet()
        val list = peers.mapNotNull { peer ->
            val shown = visible(userId, peer)
            val last = shown.lastOrNull() ?: return@mapNotNull null
            val st = states[userId to peer]
            if (st != null && last.id <= st.hiddenUpTo) return@mapNotNull null
            val unread = shown.count { it.receiverId == userId && !it.read }
            val other = Store.user(peer)
            last.id to mapOf(
                "other_id" to peer,
                "nickname" to (other?.nicheng ?: "未知用户"),
                "avatar_url" to (other?.avatarUrl ?: DEFAULT_AVATAR),
                "lastMessage" to last.content,
                "lastTime" to last.createdAt,
                "unread_count" to if (unread == 0 && st?.markedUnread == true) 1 else unread,
            )
        }.sortedByDescending { it.first }.map { it.second }
        json(200, mapOf("success" to true, "sessions" to list))
    }

    private fun history(userId: Int, peer: Int): MockResponse = Store.locked {
        json(200, mapOf("success" to true, "messages" to visible(userId, peer).map(::toJson)))
    }

    private fun send(userId: Int, r: Req): MockResponse {
        val receiverId = r.str("receiver_id")?.toIntOrNull() ?: 0
        val content = r.str("content").orEmpty()
        val clientMsgId = r.str("client_msg_id")?.takeIf { it.isNotEmpty() }
        if (content.isEmpty()) return fail(200, "消息不能为空")
        val (message, targets) = Store.locked<Pair<ChatMessage?, List<WebSocket>>> {
            if (Store.user(receiverId) == null) return@locked null to emptyList()
            val earlier = clientMsgId?.let { id -> messages.firstOrNull { it.senderId == userId && it.clientMsgId == id } }
            if (earlier != null) return@locked earlier to emptyList()
            val m = ChatMessage(nextId++, userId, receiverId, content, ForumData.now(), clientMsgId)
            messages.add(m)
            m to (sockets[receiverId].orEmpty() + sockets[userId].orEmpty()).toList()
        }
        if (message == null) return fail(200, "用户不存在")
        val frame = JSONObject(mapOf("type" to "message", "message" to JSONObject(toJson(message)))).toString()
        targets.forEach { it.send(frame) }
        return json(200, mapOf("success" to true, "message" to toJson(message)))
    }

    private fun peerAction(userId: Int, action: String, peer: Int): MockResponse = Store.locked {
        val st = state(userId, peer)
        val lastId = visible(userId, peer).lastOrNull()?.id ?: 0
        when (action) {
            "read" -> {
                messages.filter { it.senderId == peer && it.receiverId == userId }.forEach { it.read = true }
                st.markedUnread = false
            }
            "unread" -> st.markedUnread = true
            "hide" -> st.hiddenUpTo = lastId
            "delete" -> {
                st.deletedUpTo = maxOf(st.deletedUpTo, lastId)
                messages.filter { it.senderId == peer && it.receiverId == userId }.forEach { it.read = true }
                st.markedUnread = false
            }
        }
        json(200, mapOf("success" to true))
    }
}
