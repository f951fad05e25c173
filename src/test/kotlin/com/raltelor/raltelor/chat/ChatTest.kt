/*
 * Tests the one-to-one chat screen end to end against the server, and holds helpers that the
 * interaction tests share. Users makes a fresh account through SMS code, register and login, and
 * wraps the server calls the tests need: sending chat, posting, commenting, liking and reading
 * history. signInApp puts the session both in UserSession and in app_prefs, and the chat code
 * reads app_prefs. ChatTest opens ChatActivity through ActivityScenario, drives it with Compose
 * test finders and checks both the screen and the server's history. The last test checks the time
 * headers from ChatTimeUtils on its own.
 */
package com.raltelor.raltelor.chat

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.raltelor.raltelor.ChatActivity
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.model.Message
import com.raltelor.raltelor.util.ChatTimeUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.random.Random

/** A user made on the stand-in for one test, with a session of their own. */
data class StandInUser(val phone: String, val id: Int, val sid: String, val nick: String)

/** Stand-in set-up shared by the chat and interaction tests. */
object Users {
    /** Registers a new phone (SMS code, register, login) so a test never meets another's data. */
    fun create(): StandInUser {
        // nextInt's upper bound is exclusive, so the suffix runs from 10,000,000 to 99,999,998 and
        // the phone is always 11 digits starting with 139; two tests picking the same number is
        // unlikely but not ruled out.
        val phone = "139" + Random.nextInt(10_000_000, 99_999_999)
        TestSupport.call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register"))
        // The code is read back from the SMS service's latest-code endpoint, so the send above
        // must come first.
        val code = TestSupport.call("GET", "https://sms-api.example/api/sms_codes/latest?phone=$phone").getString("code")
        TestSupport.call("POST", "https://api.example/api/auth/register", JSONObject().put("phone", phone).put("code", code).put("password", "pass1234"))
        val r = TestSupport.call("POST", "https://api.example/api/auth/login", JSONObject().put("phone", phone).put("password", "pass1234"))
        // The server gives user_id as a string; toInt throws if it is not numeric.
        return StandInUser(phone, r.getString("user_id").toInt(), r.getString("session_id"), r.getString("nicheng"))
    }

    /** Signs [u] in on the app as the login screen does: UserSession, then app_prefs for chat. */
    fun signInApp(ctx: Context, u: StandInUser) {
        // Makes a new login, and chat uses the session_id from this response rather than u.sid.
        val r = TestSupport.signIn(ctx, u.phone)
        setChatSession(ctx, r.getString("session_id"), u.id)
    }

    /**
     * The user id is stored as a string, the form that NativeChatPluginTest expects under user_id.
     */
    fun setChatSession(ctx: Context, sid: String, userId: Int) {
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("session_id", sid).putString("user_id", userId.toString()).apply()
    }

    /**
     * A random client_msg_id on each call keeps repeated sends of the same text distinct; the
     * sender is known only from the session header.
     */
    fun send(from: StandInUser, to: StandInUser, text: String): JSONObject =
        TestSupport.call("POST", "https://api.example/chat/send",
            JSONObject().put("receiver_id", to.id).put("content", text).put("client_msg_id", "t-" + Random.nextLong()), from.sid)

    /**
     * Sent with the author's session; getInt throws if the reply has no post_id.
     */
    fun post(author: StandInUser): Int = TestSupport.call("POST", "https://forum.example/add_post",
        JSONObject().put("user_id", author.id.toString()).put("title", "").put("content", "post of ${author.nick}").put("media_links", JSONArray()),
        author.sid).getInt("post_id")

    /**
     * Comment and like send no session header and name the acting user only through user_id in the
     * body.
     */
    fun comment(by: StandInUser, postId: Int, text: String) = TestSupport.call("POST", "https://forum.example/add_comment",
        JSONObject().put("user_id", by.id.toString()).put("post_id", postId).put("content", text))

    fun like(by: StandInUser, postId: Int) = TestSupport.call("POST", "https://forum.example/vote",
        JSONObject().put("user_id", by.id.toString()).put("target_type", "post").put("target_id", postId).put("value", 1))

    /**
     * Returns the conversation with [with] as [of] sees it, read with of's session.
     */
    fun history(of: StandInUser, with: StandInUser): JSONArray =
        TestSupport.call("GET", "https://api.example/chat/messages?other_id=${with.id}", sessionId = of.sid).getJSONArray("messages")
}

/**
 * Polls until whether any node has the text matches [present]; with present = false it waits for
 * the text to disappear. Both cases share the one WAIT_MS ceiling.
 */
fun ComposeTestRule.waitForText(text: String, present: Boolean = true) = waitUntil(TestSupport.WAIT_MS) {
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty rule, because each test launches its activity through ActivityScenario instead of
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /**
     * Closing every screen after a test keeps its compositions from running into the next one.
     */
    @After fun closeScreens() = scenarios.forEach { it.close() }

    /**
     * Sign-in comes first so that the chat screen finds a session in app_prefs when it starts.
     */
    private fun openChat(me: StandInUser, other: StandInUser) {
        Users.signInApp(ctx, me)
        scenarios += ActivityScenario.launch<ChatActivity>(
            Intent(ctx, ChatActivity::class.java).putExtra("otherId", other.id).putExtra("nickname", other.nick)
        )
    }

    @Test
    fun sentMessageReachesTheOtherUserAndBlankTextIsNotSent() {
        val (me, bob) = Users.create() to Users.create()
        openChat(me, bob)
        compose.onNodeWithText(bob.nick).assertExists()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("   ")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        // After sending blank text, no message to bob may appear among the current messages.
        assertTrue(ChatManager.getInstance(ctx).currentMessages.value.none { it.receiver_id == bob.id })

        field.performTextInput("hello bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // Checked before any wait on the server, so the bubble must appear from local state.
        compose.onNodeWithText("hello bob").assertExists()
        compose.waitUntil(TestSupport.WAIT_MS) { Users.history(bob, me).length() == 1 }
        assertEquals("hello bob", Users.history(bob, me).getJSONObject(0).getString("content"))
        // Waits for the local copy to drop its local_status, the state expected once the server
        // has taken the message.
        compose.waitUntil(TestSupport.WAIT_MS) { ChatManager.getInstance(ctx).currentMessages.value.any { it.content == "hello bob" && it.local_status == null } }
    }

    @Test
    fun failedSendShowsRetryAndRetrySendsItOnce() {
        val (me, bob) = Users.create() to Users.create()
        openChat(me, bob)
        // Only the chat session in app_prefs is made invalid; UserSession still holds the real
        // one, so only the send fails.
        Users.setChatSession(ctx, "expired-session", me.id)
        compose.onNode(hasSetTextAction()).performTextInput("try again")
        compose.onNodeWithContentDescription("Send").performClick()
        // The retry label appearing and the empty history together show the send was rejected
        // rather than delayed.
        compose.waitForText("重发")
        assertEquals(0, Users.history(bob, me).length())

        // Restores a valid chat session before the retry is tapped.
        Users.signInApp(ctx, me)
        compose.onNodeWithText("重发").performClick()
        compose.waitForText("重发", present = false)
        // Exactly one copy must reach bob's history: the failed try must leave nothing behind, and
        // the retry must not send twice.
        compose.waitUntil(TestSupport.WAIT_MS) { Users.history(bob, me).length() == 1 }
        compose.onNodeWithText("try again").assertExists()
    }

    @Test
    fun messageFromTheOtherUserArrivesLiveAndOtherPairsStayOut() {
        val (me, bob, carol) = Triple(Users.create(), Users.create(), Users.create())
        openChat(me, bob)
        // Opens the socket explicitly, then pauses so that it is up before the two sends.
        ChatManager.getInstance(ctx).connectSocket()
        Thread.sleep(1000)
        // Carol's message goes out first. Waiting for bob's on screen and then for carol's in
        // ChatManager ensures both have arrived, so the absence check that follows means the
        // screen filtered carol's out.
        Users.send(carol, me, "from carol")
        Users.send(bob, me, "live from bob")
        compose.waitForText("live from bob")
        compose.waitUntil(TestSupport.WAIT_MS) { ChatManager.getInstance(ctx).currentMessages.value.any { it.content == "from carol" } }
        compose.onNodeWithText("from carol").assertDoesNotExist()
    }

    @Test
    fun timeHeaderShowsWhenThreeMinutesPassedSinceTheLastHeader() {
        // Only the minute differs. 10:00 gets a header; 10:02 is two minutes after it, so none;
        // 10:04 is four minutes after it, so a header; 10:06 gets none; 10:07 gets one, three
        // minutes after 10:04. That shows the gap is counted from the last header, not from the
        // previous message.
        fun m(id: Int, minute: String) = Message(id, 1, 2, "m$id", "2024-01-01 10:$minute:00")
        val items = ChatTimeUtils.formatMessagesWithTime(listOf(m(1, "00"), m(2, "02"), m(3, "04"), m(4, "06"), m(5, "07")))
        assertEquals(listOf("time-1", "msg-1", "msg-2", "time-3", "msg-3", "msg-4", "time-5", "msg-5"), items.map { it.id })
    }
}
