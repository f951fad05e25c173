/*
 * Drives the signed-in Messages tab of MainActivity through Compose nodes, then checks both the
 * screen and the server. Each test first creates users with their messages or interactions through
 * Users. It then signs one user into the app and launches MainActivity with open_tab set to
 * messages. Navigation is read from Robolectric's record of started activities, which is drained
 * just before a click so that the last recorded intent is the one the click produced.
 */
package com.raltelor.raltelor.chat

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import com.raltelor.raltelor.ChatActivity
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.ui.InteractionCenterActivity
import com.raltelor.raltelor.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Messages tab (MainActivity, open_tab=messages): conversations, their swipe actions, and the interaction entries. */
@RunWith(RobolectricTestRunner::class)
class MessagesTabTest {
    /**
     * The empty rule starts no activity itself. Screens come from ActivityScenario.launch, and the
     * rule only finds the Compose content they show.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every scenario opened by openMessagesTab so that closeScreens can close it after the
     * test.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After fun closeScreens() = scenarios.forEach { it.close() }

    /**
     * nextStartedActivity removes and returns the oldest recorded intent and gives null once none
     * are left, which ends the sequence. Calling this therefore also empties the record.
     */
    private fun startedActivities() = generateSequence { shadowOf(ctx).nextStartedActivity }.toList()

    private fun openMessagesTab() {
        scenarios += ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("open_tab", "messages"))
    }

    @Test
    fun messagesTabListsConversationsWithUnreadCountsAndOpensTheChat() {
        val (me, bob, carol) = Triple(Users.create(), Users.create(), Users.create())
        Users.send(bob, me, "b1")
        Users.send(bob, me, "b2")
        Users.send(carol, me, "c1")
        Users.signInApp(ctx, me)
        openMessagesTab()
        compose.waitForText(bob.nick)
        compose.onNodeWithText(carol.nick).assertExists()
        // Bob sent two unread messages and carol sent one, so the badges read "2" and "1".
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("1").assertExists()

        // Drains the intents recorded so far, so that last() below is the one the click started.
        startedActivities()
        compose.onNodeWithText(bob.nick).performClick()
        val started = startedActivities().last()
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        assertEquals(bob.id, started.getIntExtra("otherId", 0))
        assertEquals(bob.nick, started.getStringExtra("nickname"))
    }

    @Test
    fun swipeActionsMarkReadAndUnreadHideAndDelete() {
        val (me, bob) = Users.create() to Users.create()
        Users.send(bob, me, "b1")
        Users.signInApp(ctx, me)
        openMessagesTab()
        compose.waitForText(bob.nick)
        // Swiping the row left reveals its action buttons, and the action is then clicked by its
        // label.
        fun swipe(action: String) {
            compose.onNodeWithText(bob.nick).performTouchInput { swipeLeft() }
            compose.onNodeWithText(action).performClick()
        }
        // Reads the first session's unread_count from the server. It gives -1 when the list is
        // empty, which is how a hidden conversation shows here.
        fun unread() = TestSupport.call("GET", "https://api.example/chat/sessions", sessionId = me.sid)
            .getJSONArray("sessions").let { if (it.length() == 0) -1 else it.getJSONObject(0).getInt("unread_count") }

        swipe("标为已读")
        compose.waitForText("1", present = false)
        assertEquals(0, unread())
        swipe("标为未读")
        compose.waitForText("1")
        assertEquals(1, unread())
        swipe("不显示")
        compose.waitForText(bob.nick, present = false)
        assertEquals(-1, unread())

        // A new message from bob followed by a refresh brings the conversation back, and waiting
        // on "b2" proves the row shows it.
        Users.send(bob, me, "b2")
        ChatManager.getInstance(ctx).refreshChatSessions()
        compose.waitForText("b2")
        swipe("删除")
        compose.waitForText(bob.nick, present = false)
        // Deleting clears only my side of the history, while bob still holds both messages.
        assertEquals(0, Users.history(me, bob).length())
        assertEquals(2, Users.history(bob, me).length())
    }

    @Test
    fun messagesTabEntriesShowUnreadCountsAndOpenTheCenterForTheirGroup() {
        val (me, bob, carol) = Triple(Users.create(), Users.create(), Users.create())
        val postId = Users.post(me)
        Users.like(bob, postId)
        Users.like(carol, postId)
        Users.comment(bob, postId, "hi")
        Users.signInApp(ctx, me)
        openMessagesTab()
        // Two likes on my post show "2", and the single comment shows "1".
        compose.waitForText("2")
        compose.onNodeWithText("1").assertExists()

        startedActivities()
        // Clicking "赞" must start InteractionCenterActivity with interaction_group set to "likes".
        compose.onNodeWithText("赞").performClick()
        val opened = startedActivities().last()
        assertEquals(InteractionCenterActivity::class.java.name, opened.component?.className)
        assertEquals("likes", opened.getStringExtra("interaction_group"))
    }
}
