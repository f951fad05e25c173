/*
 * Checks the two JavaScript bridges that pages reach as "Android", one in the Home tab and one in
 * WebViewActivity. Each test takes the bridge object from the WebView's shadow, calls its methods
 * directly as a page would and checks what each call starts. For each call it looks at the next
 * started activity intent with its extras and at the count of posted notifications. Every test
 * first drains the intents the screen starts by itself, so later checks see only the bridge's.
 * Before each test the preloader is reset, notification permission is granted and privacy
 * acceptance is stored; afterwards the started activities are destroyed.
 */
package com.raltelor.raltelor.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.mall.MallStoreActivity
import com.raltelor.raltelor.util.WebViewPreloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS bridge "Android" as the pages get it: Home tab (ui.WebAppInterface) and WebViewActivity (util.WebAppInterface). */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the current notification list rather than the list at
     * construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun fresh() {
        // WebViewPreloader is process-wide, so it is reset so that nothing from an earlier test
        // carries over.
        WebViewPreloader.destroy()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // commit() writes synchronously, so the acceptance is in place before the activity starts
        // and reads it.
        app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).commit()
    }

    private fun bridgeOf(web: WebView): Any = shadowOf(web).getJavascriptInterface("Android")

    private fun next(): Intent? {
        // Bridge methods may post their work to the main thread; idling runs it before the started
        // intent is read. Returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Fails with a null-pointer error when no activity was started. Extras compare with equals, so
     * the type matters: 3L matches a Long extra, while 3 would not.
     */
    private fun assertOpens(cls: Class<*>, vararg extras: Pair<String, Any>) {
        val intent = next()!!
        assertEquals(cls.name, intent.component?.className)
        for ((k, v) in extras) assertEquals(k, v, intent.extras?.get(k))
    }

    @Test
    fun homeTabBridgeOpensTargetsAndPostsNotifications() {
        val activity = TestSupport.start(MainActivity::class.java)
        // The Home tab's WebView is the first child of its container.
        val web = activity.findViewById<android.view.ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
        val bridge = bridgeOf(web) as WebAppInterface
        // Drains the activities started during startup so each assertOpens below sees only the
        // bridge's intent.
        while (next() != null) Unit

        bridge.openPostDetail("""{"postId":5,"commentId":7}""")
        assertOpens(PostDetailActivity::class.java, "post_id" to 5, "comment_id" to 7)
        // With target_url and no post id, the call opens WebViewActivity with that URL instead of
        // a post.
        bridge.openPostDetail("""{"target_url":"https://portal.example/x"}""")
        assertOpens(WebViewActivity::class.java, "target_url" to "https://portal.example/x")
        bridge.openMallStore("""{"merchant_id":3,"product_id":9}""")
        assertOpens(MallStoreActivity::class.java, "merchant_id" to 3L, "product_id" to 9L)
        bridge.openNativeUserProfile(7)
        assertOpens(UserProfileActivity::class.java, "user_id" to 7)
        bridge.openInteractionCenter()
        assertOpens(InteractionCenterActivity::class.java)

        // Startup may already have posted notifications, so counts are taken relative to this
        // number.
        val before = notifications.size
        bridge.notify("""{"biz_type":"interaction","type":"reply","title":"回复了你","content":"你好","post_id":5}""")
        assertEquals(before + 1, notifications.size)
        // biz_type "order" posts nothing, so the count stays at before + 1.
        bridge.notify("""{"biz_type":"order","title":"x"}""")
        assertEquals(before + 1, notifications.size)

        // Bad JSON, and the methods that only parse, do nothing.
        bridge.openPostDetail("not json")
        bridge.openMallStore("{")
        bridge.openMallStore("""{"merchant_id":0}""")
        bridge.openUserProfile("""{"userId":3}""")
        bridge.report("""{"postId":3}""")
        bridge.notify("oops")
        bridge.openNativeUserProfile(0)
        // No call above started an activity, and none of them posted a notification.
        assertNull(next())
        assertEquals(before + 1, notifications.size)
    }

    @Test
    fun webViewActivityBridgeOpensTargetsAndPostsNotifications() {
        val activity = TestSupport.start(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("target_url", "https://app-site.example"))
        // This activity's WebView is built in code rather than found by id: content's first child
        // is a layout whose first child is the WebView.
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val bridge = bridgeOf(content.getChildAt(0) as WebView) as com.raltelor.raltelor.util.WebAppInterface
        while (next() != null) Unit

        // This bridge accepts post_id with reply_id, and merchantId in camelCase below.
        bridge.openPostDetail("""{"post_id":4,"reply_id":2}""")
        assertOpens(PostDetailActivity::class.java, "post_id" to 4, "reply_id" to 2)
        bridge.openMallStore("""{"merchantId":6}""")
        assertOpens(MallStoreActivity::class.java, "merchant_id" to 6L)
        bridge.openNativeUserProfile(8)
        assertOpens(UserProfileActivity::class.java, "user_id" to 8)
        bridge.openInteractionCenter()
        assertOpens(InteractionCenterActivity::class.java)
        // Must start nothing: any intent it started would still be queued and fail the assertNull
        // below.
        bridge.refreshInteractionSummary()

        val before = notifications.size
        bridge.notify("""{"biz_type":"interaction","content":"赞了你"}""")
        assertEquals(before + 1, notifications.size)
        bridge.openPostDetail("[")
        bridge.notify("{")
        assertNull(next())
        assertEquals(before + 1, notifications.size)
    }
}
