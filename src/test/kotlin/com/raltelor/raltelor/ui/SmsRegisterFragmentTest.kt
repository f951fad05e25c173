/*
 * Drives the SMS sign-up fragment under Robolectric against the app's servers and checks the
 * outcome over HTTP. AuthHost puts a fragment into a fresh activity and types a phone. It then
 * taps the code button and reads the issued code back from the latest-code endpoint. The calls
 * must come in that order, because a code exists only once the send has been answered. The tests
 * cover a successful sign-up that logs in and leaves the screen, a wrong code that is refused
 * without creating an account, and the phone-length gate on the code button.
 */
package com.raltelor.raltelor.ui

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

/** Hosts the sign-in fragments in a plain activity whose container has the id R.id.container. */
internal object AuthHost {
    /**
     * "139" plus eight random digits gives 11 digits starting with 1, e.g. "139" + "04718263" =
     * "13904718263". Each run thus registers a number that most likely has no account yet, so it
     * avoids the already-registered refusal.
     */
    fun newPhone(): String = "139" + (1..8).joinToString("") { Random.nextInt(10).toString() }

    fun show(fragment: Fragment, backStack: Boolean = false): FragmentActivity {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // to a running host.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The replace below needs a view with R.id.container in the content, so a bare FrameLayout
        // carries that id.
        activity.setContentView(FrameLayout(activity).apply { id = R.id.container })
        val tx = activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        // With a back-stack entry the fragment can pop itself, leaving the container empty, which
        // the first test waits for.
        if (backStack) tx.addToBackStack(null)
        tx.commit()
        // commit() only schedules the transaction; running it now means the fragment's views exist
        // when show returns.
        activity.supportFragmentManager.executePendingTransactions()
        return activity
    }

    /** Types the phone and taps "获取验证码", waiting for the countdown that follows the stand-in's answer. */
    fun requestCode(activity: android.app.Activity, phone: String) {
        activity.findViewById<EditText>(R.id.etPhone).setText(phone)
        val btnGetCode = activity.findViewById<Button>(R.id.btnGetCode)
        btnGetCode.performClick()
        // The code is issued only when the send request is handled, so reading it before the
        // countdown text appears could find no code yet.
        TestSupport.waitUntil(message = "code countdown") { btnGetCode.text.startsWith("重新获取") }
    }

    /**
     * The send answer does not carry the code, so it is fetched from this endpoint, which answers
     * {success, phone, code}.
     */
    fun latestSmsCode(phone: String): String =
        TestSupport.call("GET", "https://sms-api.example/api/sms_codes/latest?phone=$phone").getString("code")

    /**
     * On success the answer carries user_id as a string; on refusal it carries a message.
     */
    fun login(phone: String, password: String): JSONObject = TestSupport.call(
        "POST", "https://api.example/api/auth/login", JSONObject().put("phone", phone).put("password", password))
}

@RunWith(RobolectricTestRunner::class)
class SmsRegisterFragmentTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun registerWithIssuedCode_logsInAndReturns() {
        // Starts logged out, so isLoggedIn() in the wait below can only turn true through this
        // sign-up.
        UserSession.clearSession(ctx)
        val phone = AuthHost.newPhone()
        val activity = AuthHost.show(SmsRegisterFragment(), backStack = true)
        AuthHost.requestCode(activity, phone)
        activity.findViewById<EditText>(R.id.etSmsCode).setText(AuthHost.latestSmsCode(phone))
        activity.findViewById<EditText>(R.id.etPassword).setText("secret99")
        activity.findViewById<Button>(R.id.btnRegister).performClick()

        TestSupport.waitUntil(message = "registered and logged in") {
            // Both must hold: the session is stored and the fragment has popped itself off the
            // back stack.
            UserSession.isLoggedIn() && activity.supportFragmentManager.findFragmentById(R.id.container) == null
        }
        // A fresh login with the same password must give the session's user id, which proves the
        // account was created with that password.
        assertEquals(AuthHost.login(phone, "secret99").getString("user_id"), UserSession.getUserId())
    }

    @Test
    fun wrongCode_isRefused() {
        UserSession.clearSession(ctx)
        val phone = AuthHost.newPhone()
        val activity = AuthHost.show(SmsRegisterFragment())
        AuthHost.requestCode(activity, phone)
        // Picks a six-digit code that differs from the issued one: if the issued code is "000000"
        // it sends "111111", otherwise "000000".
        val wrong = if (AuthHost.latestSmsCode(phone) == "000000") "111111" else "000000"
        activity.findViewById<EditText>(R.id.etSmsCode).setText(wrong)
        activity.findViewById<EditText>(R.id.etPassword).setText("secret99")
        val btnRegister = activity.findViewById<Button>(R.id.btnRegister)
        // The form accepts the input, so the refusal checked below comes from the server and not
        // from the button being disabled.
        assertTrue(btnRegister.isEnabled)
        btnRegister.performClick()

        val tvError = activity.findViewById<TextView>(R.id.tvError)
        TestSupport.waitUntil(message = "error shown") { tvError.text.isNotEmpty() }
        assertEquals("验证码错误", tvError.text.toString())
        assertFalse(UserSession.isLoggedIn())
        // Login fails with the generic wrong-credentials message, so the refused sign-up created
        // no account.
        assertEquals("手机号或密码错误", AuthHost.login(phone, "secret99").getString("message"))
    }

    @Test
    fun phoneNotElevenDigits_keepsCodeButtonDisabled() {
        val activity = AuthHost.show(SmsRegisterFragment())
        val etPhone = activity.findViewById<EditText>(R.id.etPhone)
        val btnGetCode = activity.findViewById<Button>(R.id.btnGetCode)
        // 10 digits keep the button disabled, 12 digits also do, and only exactly 11 enable it.
        etPhone.setText("1391234567")
        assertFalse(btnGetCode.isEnabled)
        etPhone.setText("139123456789")
        assertFalse(btnGetCode.isEnabled)
        etPhone.setText("13912345678")
        assertTrue(btnGetCode.isEnabled)
    }
}
