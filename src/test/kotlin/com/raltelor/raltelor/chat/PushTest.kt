package com.raltelor.raltelor.chat

import android.app.Application
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.util.PushCoordinator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Push: the device token from the Umeng stand-in, and routing a notification's tap. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun deviceTokenFromTheUmengStandInReachesTheServer() {
        val me = Users.create()
        Users.signInApp(app, me)
        PushCoordinator.initialize(app)
        TestSupport.waitUntil(message = "device token on the stand-in") {
            TestSupport.call("GET", "https://api.example/push/device_tokens", sessionId = me.sid)
                .getJSONArray("tokens").length() == 1
        }
    }
}
