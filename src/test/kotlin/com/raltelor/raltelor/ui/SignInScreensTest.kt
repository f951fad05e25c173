/*
 * Tests signing out, deleting an account, logging in and registering through the app's screens, in
 * two Robolectric classes. SignInScreensTest drives AccountSettingsActivity and
 * AccountSecurityActivity through Compose nodes and an AlertDialog, then checks UserSession and
 * the next started activity. LoginTest works without a Compose rule on MainActivity's mine tab: it
 * types into the login and registration views, waits for UserSession, app_prefs or a toast to
 * change, and reads the Mine tab's child fragments to see which screen it shows. Both classes end
 * the activities they started after each test.
 */
package com.raltelor.raltelor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Logout and delete account through AccountSettings and AccountSecurity. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun logoutThroughSettings_clearsSession() {
        TestSupport.signIn(ctx, "13800000003")
        val activity = TestSupport.start(AccountSettingsActivity::class.java)
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确定退出登录？").assertExists()
        compose.onNodeWithText("退出").performClick()

        // Logout clears UserSession at once, with no wait, and finishes the settings screen.
        assertFalse(UserSession.isLoggedIn())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteAccount_dropsUserSoOldPasswordFails() {
        // A new phone and its SMS code come from AuthHost, so deleting this account leaves the
        // fixed test accounts alone.
        val phone = AuthHost.newPhone()
        TestSupport.call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register"))
        TestSupport.call("POST", "https://api.example/api/auth/register",
            JSONObject().put("phone", phone).put("code", AuthHost.latestSmsCode(phone)).put("password", "secret99"))
        // Signs in with the password just registered, not the default one.
        TestSupport.signIn(ctx, phone, "secret99")

        val settings = TestSupport.start(AccountSettingsActivity::class.java)
        compose.onNodeWithText("账号与安全").performClick()
        // The 账号与安全 entry only requests AccountSecurityActivity; the test starts it from the
        // recorded intent.
        val securityIntent = shadowOf(settings).nextStartedActivity
        assertEquals(AccountSecurityActivity::class.java.name, securityIntent.component?.className)
        val security = TestSupport.start(AccountSecurityActivity::class.java, securityIntent)
        // This opens a confirmation dialog whose positive button starts the deletion.
        security.findViewById<FrameLayout>(R.id.flDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Deletion ends the session, sends the user to MainActivity, and the server then refuses
        // the old password.
        TestSupport.waitUntil(message = "account deleted") { !UserSession.isLoggedIn() }
        assertEquals(MainActivity::class.java.name, shadowOf(security).nextStartedActivity.component?.className)
        assertFalse(AuthHost.login(phone, "secret99").getBoolean("success"))
    }
}

/** Login on the Mine tab of the started app (no Compose rule: the Mine tab keeps composing after login). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun loginScreen(): MainActivity {
        // commit() stores the consent synchronously, so no consent dialog covers the login form
        // when the mine tab opens.
        ctx.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).commit()
        return TestSupport.start(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("open_tab", "mine"))
    }

    private fun typeAndLogin(activity: Activity, phone: String, password: String) {
        // Fills both fields and clicks login on the views directly.
        activity.findViewById<EditText>(R.id.etUsername).setText(phone)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    /** The logged-out Mine tab with its 短信注册 page opened over the login form. */
    private fun registrationPage(): MainActivity {
        // Logged out, so the Mine tab starts with the login form and its tvRegister link.
        UserSession.clearSession(ctx)
        val activity = loginScreen()
        activity.findViewById<TextView>(R.id.tvRegister).performClick()
        // etPhone exists only on the registration page, so its presence shows the page opened.
        TestSupport.waitUntil(message = "registration page") { activity.findViewById<EditText>(R.id.etPhone) != null }
        return activity
    }

    /** The screens in the Mine tab's own container. */
    private fun mineScreens(activity: MainActivity): List<Class<*>> =
        activity.supportFragmentManager.findFragmentByTag("mine")!!.childFragmentManager.fragments.map { it.javaClass }

    /**
     * The login's answer is handed to the main thread twice: the Mine tab's switch to the profile (a login-state
     * listener) and the login screen's own result, which writes app_prefs only while the login screen is still there.
     * Waiting here, without running the main thread, until the request has handed both on keeps them in that order;
     * a slow machine could otherwise run the switch before the result was handed on.
     */
    private fun awaitLoginAnswerHandedOn() {
        // The login screen's coroutine starts on the main thread and sends the request.
        shadowOf(Looper.getMainLooper()).idle()
        // Reads ApiAuth's static client field by reflection, with access forced, to reach its
        // OkHttpClient.
        val client = api.ApiAuth::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient
        // No running calls on the client's dispatcher means the login request has finished.
        TestSupport.waitUntil(message = "the login's answer", runMainThread = false) { client.dispatcher.runningCallsCount() == 0 }
    }

    @Test
    fun login_savesSessionAndAppPrefs() {
        UserSession.clearSession(ctx)
        val activity = loginScreen()
        typeAndLogin(activity, "13800000001", "pass1234")
        awaitLoginAnswerHandedOn()

        // The session, the Mine tab's switch and app_prefs are awaited in turn; 1001 is this
        // phone's account.
        TestSupport.waitUntil(message = "logged in") { UserSession.isLoggedIn() }
        assertEquals("1001", UserSession.getUserId())
        TestSupport.waitUntil(message = "Mine tab shows the logged-in screen") {
            InfoFragment::class.java in mineScreens(activity)
        }
        val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        TestSupport.waitUntil(message = "app_prefs written") { prefs.getString("user_id", null) == "1001" }
        // app_prefs must carry the same session id as UserSession.
        assertEquals(UserSession.getSessionId(), prefs.getString("session_id", null))
    }

    @Test
    fun smsRegistrationOnTheMineTab_leavesOnlyTheProfile() {
        val activity = registrationPage()
        val phone = AuthHost.newPhone()
        // Requests a code, types the code read from AuthHost with a password and registers; the
        // success toast marks the end.
        AuthHost.requestCode(activity, phone)
        activity.findViewById<EditText>(R.id.etSmsCode).setText(AuthHost.latestSmsCode(phone))
        activity.findViewById<EditText>(R.id.etPassword).setText("secret99")
        activity.findViewById<Button>(R.id.btnRegister).performClick()

        TestSupport.waitUntil(message = "registered") { ShadowToast.getTextOfLatestToast() == "注册并登录成功" }
        shadowOf(Looper.getMainLooper()).idle()
        // With the main thread drained, the Mine tab holds only InfoFragment, so both the
        // registration page and the login form are gone.
        assertEquals(listOf(InfoFragment::class.java), mineScreens(activity))
    }

    @Test
    fun backFromSmsRegistration_showsTheLoginFormAgain() {
        val activity = registrationPage()
        // Back pops the registration page inside the Mine tab instead of finishing the activity,
        // leaving only LoginFragment.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(listOf(LoginFragment::class.java), mineScreens(activity))
    }

    @Test
    fun loginErrors_emptyFieldsAndWrongPassword() {
        UserSession.clearSession(ctx)
        val activity = loginScreen()
        typeAndLogin(activity, "13800000002", "")
        // An empty password is refused on the device: the toast is checked right after the click,
        // with no wait.
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())

        typeAndLogin(activity, "13800000002", "wrong-password")
        // A wrong password reaches the server, whose refusal shows as a toast, and no session is
        // saved.
        TestSupport.waitUntil(message = "server's refusal") { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertFalse(UserSession.isLoggedIn())
    }
}
