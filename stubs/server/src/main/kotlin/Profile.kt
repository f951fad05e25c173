// Part of the stand-in server for the app's hosts (api.example, avatar-host.example, ...), used for local runs and tests only.
package stub

import java.time.LocalDate
import java.time.ZoneId
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/*
 * Editing my profile and avatar. Needs header x-session-id (else HTTP 401
 * {"success":false,"message":"登录已过期，请重新登录"}).
 *
 * Host api.example:
 *   POST /apind/gnc {nicheng}
 *        -> {status:"ok", ncstatus:"approved", message:"昵称已更新"}: the name is changed.
 *        -> {status:"ok", ncstatus:"pending_review", message:"昵称含敏感词，已提交审核"} when it
 *           contains a word of SENSITIVE_WORDS: the name is kept and the request waits for review.
 *        -> {status:"error", message:"昵称不能为空" | "昵称最多20个字"}
 *   POST /apind/gnc/update_profile {bio?, gender?, birthday?} (one or more)
 *        -> {status:"ok", message:"已保存"}
 *        -> {status:"error", message:"没有可更新的字段" | "简介最多200个字" | "性别只能是男、女或其他"
 *           | "生日格式应为yyyy-MM-dd" | "生日不能晚于今天"}; nothing is saved then.
 * Host avatar-host.example:
 *   POST /apind/uploadAvatar/upload_avatar  multipart, part "avatar" (a JPEG)
 *        -> {success:true, avatarUrl:"https://avatar-host.example/apind/uploadAvatar/avatars/<id>-<n>.jpg"}
 *           and the user's avatar_url becomes that URL.
 *        -> 400 {success:false, message:"缺少头像文件" | "头像须为JPEG图片"}
 *   GET  /apind/uploadAvatar/avatars/<name>.jpg -> the uploaded bytes (image/jpeg); 404 if unknown.
 */
object Profile : Module {
    const val AVATAR = "avatar-host.example"
    /** A nickname containing one of these is held for review. */
    val SENSITIVE_WORDS = listOf("管理员", "官方")
    private val GENDERS = setOf("男", "女", "其他")
    private const val AVATAR_PATH = "/apind/uploadAvatar/avatars/"

    /** Nicknames waiting for review: user id -> requested name. */
    private val pendingNicknames = HashMap<Int, String>()
    /** Uploaded avatars by file name. */
    private val avatars = HashMap<String, ByteArray>()
    private var nextAvatar = 1

    override fun handle(r: Req): MockResponse? = when {
        r.on("POST", Auth.API, "/apind/gnc") -> r.sessionUser()?.let { nickname(it, r) } ?: notSignedIn()
        r.on("POST", Auth.API, "/apind/gnc/update_profile") -> r.sessionUser()?.let { updateProfile(it, r) } ?: notSignedIn()
        r.on("POST", AVATAR, "/apind/uploadAvatar/upload_avatar") -> r.sessionUser()?.let { upload(it, r) } ?: notSignedIn()
        r.method == "GET" && r.host == AVATAR && r.path.startsWith(AVATAR_PATH) -> avatar(r.path.removePrefix(AVATAR_PATH))
        else -> null
    }

    private fun error(message: String) = json(200, mapOf("status" to "error", "message" to message))

    private fun nickname(me: User, r: Req): MockResponse = Store.locked {
        val name = r.str("nicheng").orEmpty()
        when {
            name.isEmpty() -> error("昵称不能为空")
            name.length > 20 -> error("昵称最多20个字")
            SENSITIVE_WORDS.any { name.contains(it) } -> {
                pendingNicknames[me.id] = name
                json(200, mapOf("status" to "ok", "ncstatus" to "pending_review", "message" to "昵称含敏感词，已提交审核"))
            }
            else -> {
                me.nicheng = name
                pendingNicknames.remove(me.id)
                json(200, mapOf("status" to "ok", "ncstatus" to "approved", "message" to "昵称已更新"))
            }
        }
    }

    private fun updateProfile(me: User, r: Req): MockResponse = Store.locked {
        val body = r.json ?: return@locked error("没有可更新的字段")
        val bio = body.optString("bio", null)?.trim()
        val gender = body.optString("gender", null)?.trim()
        val birthday = body.optString("birthday", null)?.trim()
        val day = birthday?.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        when {
            bio == null && gender == null && birthday == null -> error("没有可更新的字段")
            bio != null && bio.length > 200 -> error("简介最多200个字")
            gender != null && gender !in GENDERS -> error("性别只能是男、女或其他")
            !birthday.isNullOrEmpty() && day == null -> error("生日格式应为yyyy-MM-dd")
            day != null && day.isAfter(LocalDate.now(ZoneId.of("Asia/Shanghai"))) -> error("生日不能晚于今天")
            else -> {
                bio?.let { me.bio = it }
                gender?.let { me.gender = it }
                birthday?.let { me.birthday = it }
                json(200, mapOf("status" to "ok", "message" to "已保存"))
            }
        }
    }

    private fun upload(me: User, r: Req): MockResponse {
        val boundary = r.header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return fail(400, "缺少头像文件")
        var bytes: ByteArray? = null
        MultipartReader(Buffer().write(r.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val isAvatar = part.headers["Content-Disposition"]?.contains("name=\"avatar\"") == true
                val data = part.body.readByteArray()
                if (isAvatar) bytes = data
            }
        }
        val jpeg = bytes ?: return fail(400, "缺少头像文件")
        if (jpeg.size < 3 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return fail(400, "头像须为JPEG图片")
        val url = Store.locked {
            val name = "${me.id}-${nextAvatar++}.jpg"
            avatars[name] = jpeg
            "https://$AVATAR$AVATAR_PATH$name".also { me.avatarUrl = it }
        }
        return json(200, mapOf("success" to true, "avatarUrl" to url))
    }

    private fun avatar(name: String): MockResponse {
        val bytes = Store.locked { avatars[name] } ?: return fail(404, "not found")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
    }
}
