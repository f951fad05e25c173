// Part of the stand-in server for the app's hosts (forum.example, uploads.example), used for local runs and tests only.
package stub

import java.net.URLEncoder
import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

/*
 * Media uploads (signed URLs on uploads.example) and new posts.
 *
 * Host forum.example:
 *   GET  /apind/bos/upload_url?filename=NAME   header x-session-id
 *        -> {success:true, message, upload_url:"https://uploads.example/upload/<token>",
 *            access_url:"https://uploads.example/media/<key>/<NAME>"}
 *        -> {success:false, message:"不支持的文件类型: <ext>"} when NAME's extension is not one of
 *           jpg jpeg png gif webp mp4 mov (this signer signs only the media the forum shows)
 *        -> {success:false, message:"缺少文件名"}; 401 for a missing or unknown session
 *   GET  /bos/upload_url?filename=NAME         the older signer: the same, for any extension
 *   POST /add_post   header x-session-id, {user_id, title, content, media_links:[{type, url, poster_url?}]}
 *        -> {status:"success", message:"发布成功", post_id}
 *        -> {status:"pending", message:"内容审核中，通过后将公开显示", post_id} when the content holds a
 *           word held for review (REVIEW_WORDS: "广告"); the post is stored with status "pending"
 *        -> {status:"error", message:"内容不能为空"} (no content and no media); 401 for a missing or
 *           unknown session. The post belongs to the session's user.
 *
 * Host uploads.example:
 *   PUT  /upload/<token>       the raw bytes; each signed URL takes one upload
 *        -> 200 {success:true}; 403 text "上传地址无效或已使用"; 400 text "上传内容为空"
 *   GET  /media/<key>/<name>   the stored bytes with the Content-Type of the PUT; 404 until uploaded
 */
object Uploads : Module {
    const val FORUM = "forum.example"
    const val UPLOADS = "uploads.example"

    /** Words that hold a new post for review. */
    val REVIEW_WORDS = listOf("广告")

    private val APIND_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "mp4", "mov")

    private class Stored(val bytes: ByteArray, val contentType: String)

    private val random = SecureRandom()
    /** Upload token -> media path (/media/<key>/<name>) it may write, until used. */
    private val signed = HashMap<String, String>()
    /** Media path -> stored object. */
    private val objects = HashMap<String, Stored>()

    override fun handle(r: Req): MockResponse? = when {
        r.on("GET", FORUM, "/apind/bos/upload_url") -> sign(r, APIND_EXTENSIONS)
        r.on("GET", FORUM, "/bos/upload_url") -> sign(r, null)
        r.on("POST", FORUM, "/add_post") -> addPost(r)
        r.method == "PUT" && r.host == UPLOADS && r.path.startsWith("/upload/") -> put(r)
        r.method == "GET" && r.host == UPLOADS && r.path.startsWith("/media/") -> get(r)
        else -> null
    }

    private fun randomHex(): String = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sign(r: Req, extensions: Set<String>?): MockResponse {
        r.sessionUser() ?: return notSignedIn()
        val name = r.query["filename"]?.trim().orEmpty()
        if (name.isEmpty()) return fail(200, "缺少文件名")
        val ext = name.substringAfterLast('.', "").lowercase()
        if (extensions != null && ext !in extensions) return fail(200, "不支持的文件类型: $ext")
        val token = randomHex()
        val mediaPath = "/media/${randomHex()}/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        Store.locked { signed[token] = mediaPath }
        return json(200, mapOf(
            "success" to true,
            "message" to "ok",
            "upload_url" to "https://$UPLOADS/upload/$token",
            "access_url" to "https://$UPLOADS$mediaPath",
        ))
    }

    private fun put(r: Req): MockResponse {
        val token = r.path.removePrefix("/upload/")
        return Store.locked {
            val mediaPath = signed[token]
            when {
                mediaPath == null -> text(403, "上传地址无效或已使用")
                r.body.isEmpty() -> text(400, "上传内容为空")
                else -> {
                    signed.remove(token)
                    objects[mediaPath] = Stored(r.body, r.header("Content-Type") ?: "application/octet-stream")
                    json(200, mapOf("success" to true))
                }
            }
        }
    }

    private fun get(r: Req): MockResponse {
        val stored = Store.locked { objects[r.path] } ?: return text(404, "not found")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", stored.contentType)
            .setBody(Buffer().write(stored.bytes))
    }

    private fun addPost(r: Req): MockResponse {
        val user = r.sessionUser() ?: return notSignedIn()
        val content = r.str("content").orEmpty()
        val links = r.json?.optJSONArray("media_links")
        val media = (0 until (links?.length() ?: 0)).mapNotNull { i ->
            val o: JSONObject = links!!.optJSONObject(i) ?: return@mapNotNull null
            val url = o.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PostMedia(url, o.optString("type").ifBlank { "image" }, o.optString("poster_url").takeIf { it.isNotBlank() })
        }
        if (content.isBlank() && media.isEmpty()) return json(200, mapOf("status" to "error", "message" to "内容不能为空"))
        val held = REVIEW_WORDS.any { content.contains(it, ignoreCase = true) }
        val post = ForumData.addPost(user.id, content, media, if (held) "pending" else "published")
        return json(200, mapOf(
            "status" to if (held) "pending" else "success",
            "message" to if (held) "内容审核中，通过后将公开显示" else "发布成功",
            "post_id" to post.id,
        ))
    }

    private fun text(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(message)
}
