// Part of the stand-in server for the app's hosts (app.example, server.example, ...), used for local runs and tests only.
package stub

import okhttp3.mockwebserver.MockResponse

/*
 * Friends, user search, other users' profiles, blocks and reports (their posts: Forum's my_posts_json).
 * Every path needs header x-session-id (else HTTP 401 {"success":false,"message":"登录已过期，请重新登录"}).
 * A user is {"user_id": int, "nickname": string, "avatar_url": string}.
 *
 * Host server.example:
 *   GET  /apind/searchusers/search?query=…  -> [user, …]: the user whose id is the query, then users
 *        whose nickname contains it (case-insensitive); a blank query gives [].
 *   POST /apind/friends/request   {user_id}  -> {success:true, message:"好友申请已发送"}
 *        -> 400 "不能添加自己" | 404 "用户不存在" | 409 "你们已经是好友" | 403 "无法添加该用户" (a block
 *           either way). Asking again while a request is open keeps the one request.
 * Host app.example:
 *   GET  /apind/friends/list              -> {friends:[user…], requests:[user… who asked me]}
 *   POST /apind/friends/accept  {user_id}  -> {success:true}; 404 "没有该好友申请"
 *   POST /api/block_user  {user_id, blocked_user_id} -> {success:true}; ends the friendship and any
 *        open request between the two; 400 "不能拉黑自己", 404 "用户不存在".
 *   POST /api/report_post {user_id, post_id, reason, target_type} -> {success:true, report_id};
 *        400 "请选择投诉原因". (The app sends a reported user's id as post_id, target_type "user".)
 *   GET  /api/blocked_users  -> {blocked_user_ids:[int…]}            (chosen here: my blocks)
 *   GET  /api/my_reports     -> {reports:[{report_id, post_id, reason, target_type, created_at}]}
 *        (chosen here: my reports)
 * Hosts app.example and api.example:
 *   GET  /apind/yonghuxinxi/{id}/profile -> {status:"ok", user:{user_id, username, nicheng,
 *        avatar_url, bio, gender, birthday (yyyy-MM-dd or "")}}; 404 {status:"error", message:"用户不存在"}
 */
object People : Module {
    const val APP = "app.example"
    const val SERVER = "server.example"

    private class Report(val id: Int, val reporterId: Int, val postId: Int, val reason: String, val targetType: String, val createdAt: String)

    /** (from, to) of open friend requests. Guarded by Store's lock, like the sets below. */
    private val requests = LinkedHashSet<Pair<Int, Int>>()
    /** Friendships as (smaller id, larger id). */
    private val friendships = LinkedHashSet<Pair<Int, Int>>()
    /** (blocker, blocked). */
    private val blocks = LinkedHashSet<Pair<Int, Int>>()
    private val reports = ArrayList<Report>()

    private val PROFILE = Regex("^/apind/yonghuxinxi/(\\d+)/profile$")

    override fun handle(r: Req): MockResponse? = when {
        r.on("GET", SERVER, "/apind/searchusers/search") -> withUser(r) { search(r) }
        r.on("POST", SERVER, "/apind/friends/request") -> withUser(r) { request(it, r) }
        r.on("GET", APP, "/apind/friends/list") -> withUser(r) { list(it) }
        r.on("POST", APP, "/apind/friends/accept") -> withUser(r) { accept(it, r) }
        r.on("POST", APP, "/api/block_user") -> withUser(r) { block(it, r) }
        r.on("POST", APP, "/api/report_post") -> withUser(r) { report(it, r) }
        r.on("GET", APP, "/api/blocked_users") -> withUser(r) { me ->
            Store.locked { json(200, mapOf("blocked_user_ids" to blocks.filter { it.first == me.id }.map { it.second })) }
        }
        r.on("GET", APP, "/api/my_reports") -> withUser(r) { myReports(it) }
        r.method == "GET" && (r.host == APP || r.host == Auth.API) && PROFILE.matches(r.path) ->
            withUser(r) { profile(PROFILE.find(r.path)!!.groupValues[1].toInt()) }
        else -> null
    }

    private fun withUser(r: Req, block: (User) -> MockResponse): MockResponse =
        r.sessionUser()?.let(block) ?: notSignedIn()

    private fun userJson(u: User) = mapOf("user_id" to u.id, "nickname" to u.nicheng, "avatar_url" to u.avatarUrl)

    private fun friendKey(a: Int, b: Int) = minOf(a, b) to maxOf(a, b)

    private fun search(r: Req): MockResponse = Store.locked {
        val q = r.query["query"]?.trim().orEmpty()
        val hits = if (q.isEmpty()) emptyList() else {
            val byId = q.toIntOrNull()?.let { Store.user(it) }
            listOfNotNull(byId) + Store.allUsers().filter { it != byId && it.nicheng.contains(q, ignoreCase = true) }
        }
        json(200, hits.map { userJson(it) })
    }

    private fun request(me: User, r: Req): MockResponse = Store.locked {
        val target = r.str("user_id")?.toIntOrNull()?.let { Store.user(it) }
        when {
            target == null -> fail(404, "用户不存在")
            target.id == me.id -> fail(400, "不能添加自己")
            friendKey(me.id, target.id) in friendships -> fail(409, "你们已经是好友")
            (me.id to target.id) in blocks || (target.id to me.id) in blocks -> fail(403, "无法添加该用户")
            else -> {
                requests.add(me.id to target.id)
                json(200, mapOf("success" to true, "message" to "好友申请已发送"))
            }
        }
    }

    private fun list(me: User): MockResponse = Store.locked {
        val friends = friendships.filter { me.id == it.first || me.id == it.second }
            .mapNotNull { Store.user(if (it.first == me.id) it.second else it.first) }
        val asking = requests.filter { it.second == me.id }.mapNotNull { Store.user(it.first) }
        json(200, mapOf("friends" to friends.map { userJson(it) }, "requests" to asking.map { userJson(it) }))
    }

    private fun accept(me: User, r: Req): MockResponse = Store.locked {
        val from = r.str("user_id")?.toIntOrNull() ?: -1
        if (!requests.remove(from to me.id)) return@locked fail(404, "没有该好友申请")
        requests.remove(me.id to from)
        friendships.add(friendKey(me.id, from))
        json(200, mapOf("success" to true))
    }

    private fun block(me: User, r: Req): MockResponse = Store.locked {
        val target = r.str("blocked_user_id")?.toIntOrNull()?.let { Store.user(it) }
        when {
            target == null -> fail(404, "用户不存在")
            target.id == me.id -> fail(400, "不能拉黑自己")
            else -> {
                blocks.add(me.id to target.id)
                friendships.remove(friendKey(me.id, target.id))
                requests.remove(me.id to target.id)
                requests.remove(target.id to me.id)
                json(200, mapOf("success" to true))
            }
        }
    }

    private fun report(me: User, r: Req): MockResponse = Store.locked {
        val reason = r.str("reason").orEmpty()
        val target = r.str("post_id")?.toIntOrNull()
        if (reason.isEmpty() || target == null) return@locked fail(400, "请选择投诉原因")
        val rep = Report(reports.size + 1, me.id, target, reason, r.str("target_type") ?: "post", ForumData.now())
        reports.add(rep)
        json(200, mapOf("success" to true, "report_id" to rep.id))
    }

    private fun myReports(me: User): MockResponse = Store.locked {
        json(200, mapOf("reports" to reports.filter { it.reporterId == me.id }.map {
            mapOf("report_id" to it.id, "post_id" to it.postId, "reason" to it.reason, "target_type" to it.targetType, "created_at" to it.createdAt)
        }))
    }

    private fun profile(id: Int): MockResponse = Store.locked {
        val u = Store.user(id) ?: return@locked json(404, mapOf("status" to "error", "message" to "用户不存在"))
        json(200, mapOf("status" to "ok", "user" to mapOf(
            "user_id" to u.id, "username" to u.phone, "nicheng" to u.nicheng, "avatar_url" to u.avatarUrl,
            "bio" to u.bio, "gender" to u.gender, "birthday" to u.birthday,
        )))
    }
}
