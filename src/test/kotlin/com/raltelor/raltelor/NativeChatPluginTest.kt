/*
 * Checks that NativeChatPlugin.syncSession copies the page's sessionId and userId into the
 * app_prefs SharedPreferences as session_id and user_id. These are the same keys that
 * Users.setChatSession writes for chat. Each call builds a fresh plugin on a Bridge over the
 * Robolectric application.
 */
package com.raltelor.raltelor

import android.content.Context
import com.getcapacitor.Bridge
import com.getcapacitor.PluginCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part for the Capacitor plugin: the page calls NativeChat.syncSession({sessionId, userId}). */
@RunWith(RobolectricTestRunner::class)
class NativeChatPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Returns the call so that a test can check whether the plugin resolved it.
     */
    private fun sync(args: JSONObject): PluginCall {
        val plugin = NativeChatPlugin().apply { bridge = Bridge(app) }
        return PluginCall(args).also { plugin.syncSession(it) }
    }

    @Test
    fun syncSessionWritesAppPrefsWithUserIdAsStringOrNumber() {
        assertTrue(sync(JSONObject().put("sessionId", "s-1").put("userId", "1001")).resolved)
        assertEquals("s-1", prefs.getString("session_id", null))
        assertEquals("1001", prefs.getString("user_id", null))

        // A numeric userId must be stored as the same decimal string that a string userId gives.
        sync(JSONObject().put("sessionId", "s-2").put("userId", 1002))
        assertEquals("s-2", prefs.getString("session_id", null))
        assertEquals("1002", prefs.getString("user_id", null))
    }

    @Test
    fun missingValuesOverwriteWithDefaults() {
        sync(JSONObject().put("sessionId", "s-3").put("userId", "7"))
        // Empty arguments must overwrite the earlier values with "" and "0" rather than leave
        // "s-3" and "7" in place.
        sync(JSONObject())
        assertEquals("", prefs.getString("session_id", null))
        assertEquals("0", prefs.getString("user_id", null))
    }
}
