package com.raltelor.raltelor

import android.content.Context
import android.os.Looper
import api.UserSession
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: waiting on the app's background work, and talking to the stand-in server. */
object TestSupport {
    private val http = OkHttpClient()

    /** The one ceiling of every wait in the tests: a busy two-core machine can take long for a JVM's first screen. */
    const val WAIT_MS = 60_000L

    /** Runs the main looper (unless not [runMainThread]) until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = WAIT_MS, message: String = "condition", runMainThread: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (runMainThread) {
                shadowOf(Looper.getMainLooper()).idle()
                composeEffects?.scheduler?.runCurrent()
            }
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $message")
            Thread.sleep(20)
        }
    }

    /**
     * UserSession is process-wide, so the login listeners of earlier tests' Applications are still
     * registered and would act on their own (finished) activities: keep only this test's.
     */
    @Suppress("UNCHECKED_CAST")
    fun dropListenersOfEarlierTests() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val own = app.javaClass.getDeclaredField("sessionStateListener").apply { isAccessible = true }.get(app) as (Boolean) -> Unit
        val listeners = UserSession::class.java.getDeclaredField("stateListeners").apply { isAccessible = true }.get(UserSession) as MutableList<(Boolean) -> Unit>
        listeners.clear()
        listeners.add(own)
    }

    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Starts an activity as the app would, remembering it so [destroyStarted] can end it. */
    fun <T : android.app.Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T =
        org.robolectric.Robolectric.buildActivity(cls, intent).also { started += it }.setup().get()

    /** Ends the activities a test started, so their screens don't keep Compose busy in later tests. */
    fun destroyStarted() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** Compose's main dispatcher keeps the first test's Choreographer, while Robolectric makes one per test: use this test's. */
    fun useThisTestsChoreographer() {
        val ui = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as androidx.compose.ui.platform.AndroidUiDispatcher
        org.robolectric.util.ReflectionHelpers.setField(ui, "choreographer", android.view.Choreographer.getInstance())
        org.robolectric.util.ReflectionHelpers.setField(ui.frameClock, "choreographer", android.view.Choreographer.getInstance())
        // A dispatch it scheduled as an earlier test ended (the screens that @After destroys dispose their compositions)
        // went with that test's messages and frames: schedule it again here, or the dispatcher waits on it for good.
        val callback = org.robolectric.util.ReflectionHelpers.getField<Any>(ui, "dispatchCallback")
        if (org.robolectric.util.ReflectionHelpers.getField(ui, "scheduledTrampolineDispatch")) android.os.Handler(Looper.getMainLooper()).post(callback as Runnable)
        if (org.robolectric.util.ReflectionHelpers.getField(ui, "scheduledFrameDispatch")) android.view.Choreographer.getInstance().postFrameCallback(callback as android.view.Choreographer.FrameCallback)
    }

    /** The effects' dispatcher of the running test's [composeRule]: [waitUntil] runs its due effects on the main thread. */
    private var composeEffects: kotlinx.coroutines.test.TestDispatcher? = null

    /**
     * A compose rule whose effects (the screens' state collectors among them) run on the main thread, as the app's do.
     * Compose's default test dispatcher resumes a collector on the thread that set the flow, so screen state was
     * written and applied from the app's IO threads while the main thread measured, and a change could be lost.
     * Here they wait on the test scheduler: Compose's own waits run them as its clock moves, [waitUntil] runs those due.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    fun composeRule(): androidx.compose.ui.test.junit4.ComposeTestRule {
        val effects = kotlinx.coroutines.test.StandardTestDispatcher()
        val rule = androidx.compose.ui.test.junit4.createEmptyComposeRule(effects)
        return object : androidx.compose.ui.test.junit4.ComposeTestRule by rule {
            override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
                rule.apply(object : org.junit.runners.model.Statement() {
                    override fun evaluate() {
                        composeEffects = effects
                        try { base.evaluate() } finally { composeEffects = null }
                    }
                }, description)
        }
    }

    /** A request straight to the stand-in server (test set-up and checks), answering its JSON. */
    fun call(method: String, url: String, body: JSONObject? = null, sessionId: String? = null): JSONObject {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).method(method, rb ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody("application/json".toMediaType()))
        if (sessionId != null) req.header("x-session-id", sessionId)
        http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            return if (text.trimStart().startsWith("{")) JSONObject(text) else JSONObject().put("raw", text).put("code", resp.code)
        }
    }

    /** Logs in on the stand-in and keeps the session in UserSession, as the app does after a login. */
    fun signIn(context: Context, phone: String, password: String = "pass1234"): JSONObject {
        val r = call("POST", "https://api.example/api/auth/login", JSONObject().put("phone", phone).put("password", password))
        UserSession.saveSession(context, r.getString("user_id"), r.optString("email"), r.getString("session_id"),
            r.optString("nicheng"), r.optBoolean("isVip"), r.optBoolean("isPlus"), r.optInt("raltelorCoinBalance"), r.optString("avatar_url"))
        return r
    }
}
