/*
 * Checks how RaltelorApplication reacts to UserSession changes, using fresh server accounts. One
 * test signs in and waits for a message to reach ChatManager.currentMessages over the socket. It
 * then clears the session and expects the list to be empty at once and to stay empty while
 * messages keep coming. The other test raises a notification while signed out and taps it through
 * PushRouteActivity, expecting MainActivity's mine tab first and, once signed in,
 * PostDetailActivity for that post.
 */
package com.raltelor.raltelor.chat

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ActivityScenario
import api.UserSession
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.ui.MainActivity
import com.raltelor.raltelor.ui.PostDetailActivity
import com.raltelor.raltelor.ui.PushRouteActivity
import com.raltelor.raltelor.util.PushCoordinator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What RaltelorApplication does when the user signs in or out: the chat socket and a kept push. */
@RunWith(RobolectricTestRunner::class)
class AppSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Drains Robolectric's queue of started intents until nextStartedActivity gives null; calling
     * it once beforehand throws away older starts, so a later .last() sees only new ones.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun signInConnectsTheChatSocketAndSignOutClosesAndClearsIt() {
        val (me, bob) = Users.create() to Users.create()
        val chat = ChatManager.getInstance(app)
        Users.signInApp(app, me)
        // The message is sent only after this pause, so it is expected to arrive over the socket
        // opened by the sign-in.
        Thread.sleep(1000)
        Users.send(bob, me, "while signed in")
        TestSupport.waitUntil(message = "message over the socket") { chat.currentMessages.value.any { it.content == "while signed in" } }

        UserSession.clearSession(app)
        // Checked with no wait, so clearSession must empty the list before it returns.
        assertTrue(chat.currentMessages.value.isEmpty())
        Users.send(bob, me, "after sign out")
        Thread.sleep(1000)
        // A condition that is already true still makes one pass over the main looper and the due
        // Compose effects, so a late delivery would be applied before the final check.
        TestSupport.waitUntil { true }
        assertTrue(chat.currentMessages.value.isEmpty())
    }

    @Test
    fun notificationTappedWhileSignedOutOpensThePostAfterSignIn() {
        val me = Users.create()
        val postId = Users.post(me)
        UserSession.clearSession(app)
        PushCoordinator.showLocalInteractionNotification(app, "互动通知", "回复了你", JSONObject().put("post_id", postId))
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent).savedIntent
        // Drains the queue so the next .last() is the start made by the tap.
        startedActivities()
        ActivityScenario.launch<PushRouteActivity>(tap).close()
        startedActivities().last().let {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            assertEquals("mine", it.getStringExtra("open_tab"))
        }

        // Signing in alone must start the post: the push tapped while signed out is kept and
        // replayed.
        Users.signInApp(app, me)
        startedActivities().last().let {
            assertEquals(PostDetailActivity::class.java.name, it.component?.className)
            assertEquals(postId, it.getIntExtra("post_id", 0))
        }
    }
}
