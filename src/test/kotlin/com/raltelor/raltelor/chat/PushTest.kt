/*
 * Checks three things. PushCoordinator.initialize must register a device token that the server
 * then lists for the signed-in user. PushRouteActivity must turn a notification's biz_type and
 * post_id into the next screen. MfrMessageActivity must show the body extra it was given. Routing
 * is read from Robolectric's record of started activities, which is drained before each launch.
 */
package com.raltelor.raltelor.chat

import android.app.Application
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.push.MfrMessageActivity
import com.raltelor.raltelor.ui.InteractionCenterActivity
import com.raltelor.raltelor.ui.PostDetailActivity
import com.raltelor.raltelor.ui.PushRouteActivity
import com.raltelor.raltelor.util.PushCoordinator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: the device token from the Umeng stand-in, and routing a notification's tap. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun deviceTokenFromTheUmengStandInReachesTheServer() {
        val me = Users.create()
        Users.signInApp(app, me)
        PushCoordinator.initialize(app)
        // Polls until the server lists exactly one token for this session. A second registered
        // token would also keep the condition false until the wait times out.
        TestSupport.waitUntil(message = "device token on the stand-in") {
            TestSupport.call("GET", "https://api.example/push/device_tokens", sessionId = me.sid)
                .getJSONArray("tokens").length() == 1
        }
    }

    @Test
    fun pushRouteOpensTheInteractionsPostAndIgnoresOtherBizTypes() {
        Users.signInApp(app, Users.create())
        // Drains old intents, then launches the routing screen with post_id 5 and closes it at
        // once. It returns the last intent that screen started, and a route that started nothing
        // would make last() throw.
        fun route(bizType: String): Intent {
            startedActivities()
            ActivityScenario.launch<PushRouteActivity>(Intent(app, PushRouteActivity::class.java)
                .putExtra("biz_type", bizType).putExtra("post_id", 5)).close()
            return startedActivities().last()
        }
        // "interaction" opens the post itself and carries post_id 5 on to it.
        route("interaction").let {
            assertEquals(PostDetailActivity::class.java.name, it.component?.className)
            assertEquals(5, it.getIntExtra("post_id", 0))
        }
        // Any other type, here "order", opens the interaction centre instead.
        assertEquals(InteractionCenterActivity::class.java.name, route("order").component?.className)
    }

    @Test
    fun vendorChannelMessageShowsItsRawJson() {
        val body = JSONObject().put("biz_type", "interaction").put("post_id", 7).toString()
        // setup() takes the activity through create, start and resume, so the view exists before
        // it is read.
        val activity = Robolectric.buildActivity(MfrMessageActivity::class.java, Intent().putExtra("body", body)).setup().get()
        assertEquals(body, activity.findViewById<TextView>(R.id.tv).text.toString())
    }
}
