// Part of the stand-in server for the app's hosts (forum.example, api.example), used for local runs and tests only.
package stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/*
 * Forum: post detail, comments, replies, votes, deleting, a user's posts and likes. Data in ForumData.
 * The app sends its user as "user_id" (a string) in the body or query; an empty or unknown one is
 * HTTP 401 {"success":false,"status":"error","message":"请先登录"}.
 *
 * Post JSON: {id, user_id, username, avatar_url, content, media_list:[{url, type, poster_url?}],
 *   created_at ("yyyy-MM-dd HH:mm:ss", UTC), comment_count (comments + replies), comments:[Comment],
 *   user_vote (-1/0/1 of the asking user), score}
 * Comment JSON: {id, user_id, username, avatar_url, content, created_at, score, user_vote, replies:[Comment]}
 *   (replies are one level deep; comment and reply ids come from one sequence, so an id names one of them)
 *
 * Host forum.example:
 *   GET  /post_detail_json?post_id=&user_id=   -> {success:true, post}; 404 {success:false} if missing or deleted
 *                                                 (a post held for review shows only to its author)
 *   POST /add_comment  {post_id, user_id, content}    -> {success:true, comment_id}; 400 blank content; 404 no post
 *   POST /add_reply    {comment_id, user_id, content} -> {success:true, reply_id, comment_id}; comment_id may name a
 *                                                 reply: the new reply goes under that reply's comment
 *   POST /vote         {user_id, target_type:"post"|"comment", target_id, value:1|-1}
 *                      -> {status:"success", score, new_vote}: the same value again takes the vote back (new_vote 0)
 *                      -> {status:"error", message} for a bad value or type; 404 for a missing target
 *   POST /delete_post  {user_id, post_id}    -> {success:true} | {success:false, message:"无权删除该帖子"}; 404 if missing
 *   GET  /my_posts_json?user_id=&page=1      -> {success:true, total_pages, posts:[Post]} the user's published posts,
 *                                                 newest first, 10 a page (user_vote is that user's)
 *   GET  /my_likes_json?user_id=&page=1      -> same, the posts the user voted +1, newest first
 * Host api.example:
 *   POST /delete_comment {user_id, comment_id} -> {success:true} | {success:false, message:"无权删除该评论"}; 404 if missing
 *                                               (a comment or a reply, by id; a deleted comment hides its replies)
 *
 * A comment, reply or +1 vote on another user's post/comment/reply records an interaction for that user.
 * Seeded at start-up: post 1 by Alice (1001) "欢迎来到论坛！" with a comment by Bob and Alice's reply to it;
 * post 2 by Bob (1002) "周末有人一起去爬山吗？" with no comments.
 */
object Forum : Module {
    const val FORUM = "forum.example"
    const val API = "api.example"
    private const val PAGE_SIZE = 10

    init {
        val post = ForumData.addPost(1001, "欢迎来到论坛！", emptyList())
        val c = ForumData.addComment(post.id, 1002, "沙发！")
        ForumData.addReply(c.id, 1001, "欢迎欢迎")
        ForumData.addPost(1002, "周末有人一起去爬山吗？", emptyList())
    }

    override fun handle(r: Req): MockResponse? = when {
        r.on("GET", FORUM, "/post_detail_json") -> postDetail(r)
        r.on("POST", FORUM, "/add_comment") -> addComment(r)
        r.on("POST", FORUM, "/add_reply") -> addReply(r)
        r.on("POST", FORUM, "/vote") -> vote(r)
        r.on("POST", FORUM, "/delete_post") -> deletePost(r)
        r.on("GET", FORUM, "/my_posts_json") -> userPosts(r, likes = false)
        r.on("GET", FORUM, "/my_likes_json") -> userPosts(r, likes = true)
        r.on("POST", API, "/delete_comment") -> deleteComment(r)
        else -> null
    }

    private fun post(id: String?): ForumPost? = id?.toIntOrNull()?.let { ForumData.posts[it] }

    private fun user(r: Req): User? = r.str("user_id")?.toIntOrNull()?.let { Store.user(it) }

    private fun needUser() = json(401, mapOf("success" to false, "status" to "error", "message" to "请先登录"))

    private fun visible(p: ForumPost?, viewer: Int?): ForumPost? =
        p?.takeIf { !it.deleted && (it.status == "published" || it.userId == viewer) }

    private fun liveComment(id: Int): ForumComment? = ForumData.comments[id]?.takeIf { !it.deleted }
    private fun liveReply(id: Int): ForumReply? =
        ForumData.replies[id]?.takeIf { !it.deleted && liveComment(it.commentId) != null }

    private fun postDetail(r: Req): MockResponse = Store.locked {
        val viewer = r.query["user_id"]?.toIntOrNull()
        val p = visible(post(r.query["post_id"]), viewer)
            ?: return@locked fail(404, "该内容已删除")
        json(200, JSONObject().put("success", true).put("post", postJson(p, viewer)))
    }

    private fun addComment(r: Req): MockResponse {
        val u = user(r) ?: return needUser()
        val content = r.str("content").orEmpty()
        if (content.isEmpty()) return fail(400, "评论内容不能为空")
        return Store.locked {
            val p = visible(post(r.str("post_id")), u.id) ?: return@locked fail(404, "帖子不存在")
            val c = ForumData.addComment(p.id, u.id, content)
            InteractionData.record(p.userId, u.id, "comment", p.id, c.id, null, content)
            json(200, mapOf("success" to true, "comment_id" to c.id))
        }
    }

    private fun addReply(r: Req): MockResponse {
        val u = user(r) ?: return needUser()
        val content = r.str("content").orEmpty()
        if (content.isEmpty()) return fail(400, "回复内容不能为空")
        return Store.locked {
            val id = r.str("comment_id")?.toIntOrNull() ?: -1
            val toReply = liveReply(id)
            val c = liveComment(toReply?.commentId ?: id)?.takeIf { visible(ForumData.posts[it.postId], u.id) != null }
                ?: return@locked fail(404, "评论不存在")
            val reply = ForumData.addReply(c.id, u.id, content)
            InteractionData.record(toReply?.userId ?: c.userId, u.id, "reply", c.postId, c.id, reply.id, content)
            json(200, mapOf("success" to true, "reply_id" to reply.id, "comment_id" to c.id))
        }
    }

    private fun vote(r: Req): MockResponse {
        val u = user(r) ?: return needUser()
        val kind = r.str("target_type")
        val value = r.str("value")?.toIntOrNull()
        if (kind != "post" && kind != "comment") return json(200, mapOf("status" to "error", "message" to "未知的投票对象"))
        if (value != 1 && value != -1) return json(200, mapOf("status" to "error", "message" to "投票值无效"))
        val id = r.str("target_id")?.toIntOrNull() ?: -1
        return Store.locked {
            // Who gets the like, and where it points: (owner, post id, comment id, reply id).
            val target = if (kind == "post") {
                visible(ForumData.posts[id], u.id)?.let { listOf(it.userId, it.id, null, null) }
            } else {
                liveComment(id)?.let { listOf(it.userId, it.postId, it.id, null) }
                    ?: liveReply(id)?.let { listOf(it.userId, ForumData.comments[it.commentId]!!.postId, it.commentId, it.id) }
            } ?: return@locked json(404, mapOf("status" to "error", "message" to "内容不存在"))
            val key = Triple(u.id, kind, id)
            val newVote = if (ForumData.votes[key] == value) 0 else value
            if (newVote == 0) ForumData.votes.remove(key) else ForumData.votes[key] = newVote
            if (newVote == 1) {
                val preview = if (kind == "post") ForumData.posts[id]!!.content
                else (ForumData.comments[id]?.content ?: ForumData.replies[id]!!.content)
                InteractionData.record(target[0]!!, u.id, "like", target[1]!!, target[2], target[3], preview)
            }
            json(200, mapOf("status" to "success", "score" to ForumData.score(kind, id), "new_vote" to newVote))
        }
    }

    private fun deletePost(r: Req): MockResponse {
        val u = user(r) ?: return needUser()
        return Store.locked {
            val p = post(r.str("post_id"))?.takeIf { !it.deleted } ?: return@locked fail(404, "帖子不存在")
            if (p.userId != u.id) return@locked fail(200, "无权删除该帖子")
            p.deleted = true
            json(200, mapOf("success" to true))
        }
    }

    private fun deleteComment(r: Req): MockResponse {
        val u = user(r) ?: return needUser()
        return Store.locked {
            val id = r.str("comment_id")?.toIntOrNull() ?: -1
            val owner = liveComment(id)?.userId ?: liveReply(id)?.userId ?: return@locked fail(404, "评论不存在")
            if (owner != u.id) return@locked fail(200, "无权删除该评论")
            ForumData.comments[id]?.deleted = true
            ForumData.replies[id]?.deleted = true
            json(200, mapOf("success" to true))
        }
    }

    private fun userPosts(r: Req, likes: Boolean): MockResponse {
        val uid = r.query["user_id"]?.toIntOrNull() ?: return needUser()
        val page = (r.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return Store.locked {
            val all = ForumData.posts.values.filter { !it.deleted && it.status == "published" }
                .filter { if (likes) ForumData.votes[Triple(uid, "post", it.id)] == 1 else it.userId == uid }
                .sortedByDescending { it.id }
            val pages = maxOf(1, (all.size + PAGE_SIZE - 1) / PAGE_SIZE)
            val list = JSONArray()
            all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { list.put(postJson(it, uid)) }
            json(200, JSONObject().put("success", true).put("total_pages", pages).put("posts", list))
        }
    }

    private fun authorJson(o: JSONObject, userId: Int): JSONObject {
        val u = Store.user(userId)
        return o.put("user_id", userId).put("username", u?.nicheng ?: "已注销用户").put("avatar_url", u?.avatarUrl ?: DEFAULT_AVATAR)
    }

    private fun commentJson(id: Int, userId: Int, content: String, createdAt: String, viewer: Int?, replies: JSONArray): JSONObject =
        authorJson(JSONObject().put("id", id), userId)
            .put("content", content)
            .put("created_at", createdAt)
            .put("score", ForumData.score("comment", id))
            .put("user_vote", viewer?.let { ForumData.votes[Triple(it, "comment", id)] } ?: 0)
            .put("replies", replies)

    private fun postJson(p: ForumPost, viewer: Int?): JSONObject {
        val comments = JSONArray()
        var count = 0
        ForumData.comments.values.filter { it.postId == p.id && !it.deleted }.forEach { c ->
            val replies = JSONArray()
            ForumData.replies.values.filter { it.commentId == c.id && !it.deleted }.forEach { rp ->
                replies.put(commentJson(rp.id, rp.userId, rp.content, rp.createdAt, viewer, JSONArray()))
            }
            count += 1 + replies.length()
            comments.put(commentJson(c.id, c.userId, c.content, c.createdAt, viewer, replies))
        }
        val media = JSONArray()
        p.media.forEach { m ->
            media.put(JSONObject().put("url", m.url).put("type", m.type).apply { m.posterUrl?.let { put("poster_url", it) } })
        }
        return authorJson(JSONObject().put("id", p.id), p.userId)
            .put("content", p.content)
            .put("media_list", media)
            .put("created_at", p.createdAt)
            .put("comment_count", count)
            .put("comments", comments)
            .put("user_vote", viewer?.let { ForumData.votes[Triple(it, "post", p.id)] } ?: 0)
            .put("score", ForumData.score("post", p.id))
    }
}
