package com.raltelor.raltelor.people

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltelor.raltelor.TestSupport
import org.json.JSONObject
import kotlin.random.Random

/** A user registered on the stand-in for one test: fresh, so earlier tests' data doesn't matter. */
class TestUser(val id: Int, val session: String, val nickname: String, val phone: String)

object PeopleFixtures {
    /** Registers a new phone, logs it in and gives it a unique nickname starting with [prefix]. */
    fun newUser(prefix: String): TestUser {
        val phone = "139" + Random.nextInt(10_000_000, 99_999_999)
        TestSupport.call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register"))
        val code = TestSupport.call("GET", "https://sms-api.example/api/sms_codes/latest?phone=$phone").getString("code")
        TestSupport.call("POST", "https://api.example/api/auth/register", JSONObject().put("phone", phone).put("code", code).put("password", "pass1234"))
        val login = TestSupport.call("POST", "https://api.example/api/auth/login", JSONObject().put("phone", phone).put("password", "pass1234"))
        val nickname = prefix + phone.takeLast(6)
        TestSupport.call("POST", "https://api.example/apind/gnc", JSONObject().put("nicheng", nickname), login.getString("session_id"))
        return TestUser(login.getString("user_id").toInt(), login.getString("session_id"), nickname, phone)
    }

    /** Makes [user] the app's signed-in user. */
    fun signIn(context: Context, user: TestUser) {
        TestSupport.signIn(context, user.phone)
    }

    /** The stand-in's profile of [id], as [asUser] sees it. */
    fun profile(id: Int, asUser: TestUser): JSONObject =
        TestSupport.call("GET", "https://api.example/apind/yonghuxinxi/$id/profile", sessionId = asUser.session).getJSONObject("user")

    /** The first TextView under [root] showing exactly [text]. */
    fun findText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }
}
