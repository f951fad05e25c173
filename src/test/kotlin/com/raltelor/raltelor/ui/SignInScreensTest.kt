package com.raltelor.raltelor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import api.ApiAuth
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Login, logout and delete account through LoginFragment, AccountSettingsActivity and
 * AccountSecurityActivity. These classes reach the build only with MineFragment (issue 14) and
 * MainActivity, so they are loaded by name, and the tests that need them are skipped while they
 * are missing.
 */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun inBuild(name: String): Class<*> {
        val cls = runCatching { Class.forName("com.raltelor.raltelor.ui.$name") }.getOrNull()
        assumeTrue("$name is not in the build yet", cls != null)
        return cls!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String, intent: Intent? = null): Activity =
        Robolectric.buildActivity(inBuild(name) as Class<Activity>, intent).setup().get()

    private fun loginScreen(): FragmentActivity {
        inBuild("LoginFragment")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.container })
        val fm = activity.supportFragmentManager
        fm.beginTransaction()
            .replace(R.id.container, fm.fragmentFactory.instantiate(activity.classLoader, "com.raltelor.raltelor.ui.LoginFragment"))
            .commitNow()
        return activity
    }

    private fun typeAndLogin(activity: FragmentActivity, phone: String, password: String) {
        activity.findViewById<EditText>(R.id.etUsername).setText(phone)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun login_savesSessionAndAppPrefs() {
        UserSession.clearSession(ctx)
        val activity = loginScreen()
        typeAndLogin(activity, "13800000001", "pass1234")

        TestSupport.waitUntil(message = "logged in") { UserSession.isLoggedIn() }
        assertEquals("1001", UserSession.getUserId())
        val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        TestSupport.waitUntil(message = "app_prefs written") { prefs.getString("user_id", null) == "1001" }
        assertEquals(UserSession.getSessionId(), prefs.getString("session_id", null))
    }

    @Test
    fun loginErrors_emptyFieldsAndWrongPassword() {
        UserSession.clearSession(ctx)
        val activity = loginScreen()
        typeAndLogin(activity, "13800000002", "")
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())

        typeAndLogin(activity, "13800000002", "wrong-password")
        TestSupport.waitUntil(message = "server's refusal") { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertFalse(UserSession.isLoggedIn())
    }

    @Test
    fun logoutThroughSettings_clearsSession() {
        TestSupport.signIn(ctx, "13800000003")
        val activity = launch("AccountSettingsActivity")
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确定退出登录？").assertExists()
        compose.onNodeWithText("退出").performClick()

        assertFalse(UserSession.isLoggedIn())
        assertTrue(activity.isFinishing)
    }

    /** Through AccountSettings → AccountSecurity once they are in the build; until then through ApiAuth.deleteAccount. */
    @Test
    fun deleteAccount_dropsUserSoOldPasswordFails() {
        val phone = AuthHost.newPhone()
        TestSupport.call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register"))
        TestSupport.call("POST", "https://api.example/api/auth/register",
            JSONObject().put("phone", phone).put("code", AuthHost.latestSmsCode(phone)).put("password", "secret99"))
        TestSupport.signIn(ctx, phone, "secret99")

        if (runCatching { Class.forName("com.raltelor.raltelor.ui.AccountSecurityActivity") }.isSuccess) {
            val settings = launch("AccountSettingsActivity")
            compose.onNodeWithText("账号与安全").performClick()
            val securityIntent = shadowOf(settings).nextStartedActivity
            val security = launch(securityIntent.component!!.className.substringAfterLast('.'), securityIntent)
            security.findViewById<FrameLayout>(R.id.flDeleteAccount).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            TestSupport.waitUntil(message = "account deleted") { !UserSession.isLoggedIn() }
            assertEquals("com.raltelor.raltelor.ui.MainActivity", shadowOf(security).nextStartedActivity.component?.className)
        } else {
            var deleted: Result<Boolean>? = null
            ApiAuth.deleteAccount(ctx, UserSession.getSessionId()) { deleted = it }
            TestSupport.waitUntil(message = "account deleted") { deleted != null }
            assertTrue(deleted!!.getOrThrow())
        }
        assertFalse(AuthHost.login(phone, "secret99").getBoolean("success"))
    }
}
