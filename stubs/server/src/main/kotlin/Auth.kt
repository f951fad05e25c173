// Part of the stand-in server for the app's hosts (api.example, sms-api.example, ...), used for local runs and tests only.
package stub

import okhttp3.mockwebserver.MockResponse

/*
 * Sign-in, sign-up and SMS codes. Bodies are JSON objects; answers are JSON.
 * Refusals are HTTP 200 with {"success":false,"message":…}; a missing or unknown x-session-id is
 * HTTP 401 {"success":false,"message":"登录已过期，请重新登录"}.
 *
 * Host api.example (for the app's api.ApiAuth):
 *   POST /api/auth/login          {phone, password}   ("username" is taken when "phone" is absent)
 *        -> {success:true, message, session_id, user_id (string), username (the phone), nicheng,
 *            email, isVip, isPlus, raltelorCoinBalance, avatar_url}
 *        -> {success:false, message:"手机号或密码错误"}
 *   POST /api/auth/register       {phone, code, password}
 *        -> {success:true, message:"注册成功", user_id}
 *        -> {success:false, message:"验证码错误" | "该手机号已注册" | "手机号格式错误" | "密码至少6位"}
 *   POST /api/auth/delete_account header x-session-id -> {success:true, message}
 *   POST /api/auth/device_token   header x-session-id, {token} -> {success:true}
 *
 * Host sms-api.example (the app's ApiSmsService):
 *   POST /api/send_sms_code       {phone, scene, client_fingerprint}
 *        -> {success:true, message:"验证码已发送"}   (the code itself is not in the answer)
 *        -> {success:false, message:"手机号格式错误" | "该手机号已注册"(scene register)}
 *   GET  /api/sms_codes/latest?phone=…  -> {success:true, phone, code}, or 404 if none.
 *        For local runs and tests only: stands in for reading the SMS on the phone.
 */
object Auth : Module {
    const val API = "api.example"
    const val SMS = "sms-api.example"

    private val PHONE = Regex("^1\\d{10}$")

    override fun handle(r: Req): MockResponse? = when {
        r.on("POST", API, "/api/auth/login") -> login(r)
        r.on("POST", API, "/api/auth/register") -> register(r)
        r.on("POST", API, "/api/auth/delete_account") -> deleteAccount(r)
        r.on("POST", API, "/api/auth/device_token") -> deviceToken(r)
        r.on("POST", SMS, "/api/send_sms_code") -> sendSmsCode(r)
        r.on("GET", SMS, "/api/sms_codes/latest") -> latestSmsCode(r)
        else -> null
    }

    private fun login(r: Req): MockResponse {
        val phone = r.str("phone") ?: r.str("username") ?: ""
        val password = r.str("password") ?: ""
        val u = Store.userByPhone(phone)?.takeIf { it.password == password }
            ?: return fail(200, "手机号或密码错误")
        val sid = Store.newSession(u.id)
        return Store.locked {
            json(200, mapOf(
                "success" to true,
                "message" to "登录成功",
                "session_id" to sid,
                "user_id" to u.id.toString(),
                "username" to u.phone,
                "nicheng" to u.nicheng,
                "email" to u.email,
                "isVip" to u.isVip,
                "isPlus" to u.isPlus,
                "raltelorCoinBalance" to u.coinBalance,
                "avatar_url" to u.avatarUrl,
            ))
        }
    }

    private fun register(r: Req): MockResponse {
        val phone = r.str("phone") ?: ""
        val code = r.str("code") ?: ""
        val password = r.str("password") ?: ""
        if (!PHONE.matches(phone)) return fail(200, "手机号格式错误")
        if (password.length < 6) return fail(200, "密码至少6位")
        return Store.locked {
            when {
                code.isEmpty() || Store.latestSmsCode(phone) != code -> fail(200, "验证码错误")
                Store.userByPhone(phone) != null -> fail(200, "该手机号已注册")
                else -> {
                    Store.useSmsCode(phone, code)
                    val u = Store.createUser(phone, password, "用户" + phone.takeLast(4))!!
                    json(200, mapOf("success" to true, "message" to "注册成功", "user_id" to u.id.toString()))
                }
            }
        }
    }

    private fun deleteAccount(r: Req): MockResponse {
        val u = r.sessionUser() ?: return notSignedIn()
        Store.deleteUser(u.id)
        return json(200, mapOf("success" to true, "message" to "账户已注销"))
    }

    private fun deviceToken(r: Req): MockResponse {
        val u = r.sessionUser() ?: return notSignedIn()
        val token = r.str("token")
        if (token.isNullOrEmpty()) return fail(200, "token 不能为空")
        Store.addDeviceToken(u.id, token)
        return json(200, mapOf("success" to true))
    }

    private fun sendSmsCode(r: Req): MockResponse {
        val phone = r.str("phone") ?: ""
        if (!PHONE.matches(phone)) return fail(200, "手机号格式错误")
        if (r.str("scene") == "register" && Store.userByPhone(phone) != null) return fail(200, "该手机号已注册")
        val code = Store.issueSmsCode(phone)
        println("sms code for $phone: $code")
        return json(200, mapOf("success" to true, "message" to "验证码已发送"))
    }

    private fun latestSmsCode(r: Req): MockResponse {
        val phone = r.query["phone"]?.trim() ?: ""
        val code = Store.latestSmsCode(phone) ?: return fail(404, "no code for this phone")
        return json(200, mapOf("success" to true, "phone" to phone, "code" to code))
    }
}
