/*
 * Drives MainActivity under Robolectric from a logged-out start. Every test clears the session
 * first and ends the activities it started afterwards, and most mark the privacy consent as
 * accepted so no dialog covers the tabs. Activities start with an open_tab extra, and the shown
 * tab is found as the one visible fragment. The Home tab's WebView is checked through its
 * Robolectric shadow: the URL it loaded, the script evaluated into it when the session changes,
 * the cookies set for its host and how its chrome client answers permission requests. One test
 * checks that WebViewActivity loads its target_url.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import api.UserSession
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.util.WebViewPreloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: MainActivity's tabs, open_tab, the privacy consent and the Home tab's login sync. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Ends the activities started during the test, so the next test begins without them.
     */
    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun loggedOut() {
        // Without this a session saved by an earlier test would remain, and the mine tab would
        // skip the login form that openTabMineWhileLoggedOutShowsTheLoginForm expects.
        UserSession.clearSession(app)
    }

    /**
     * commit() writes synchronously, so the flag is already stored when the activity reads it on
     * start and no consent dialog appears.
     */
    private fun acceptPrivacyBeforeStart() =
        app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).commit()

    /**
     * With no tab the extra is still put, with a null value, which is the default start.
     */
    private fun start(tab: String? = null): MainActivity =
        TestSupport.start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open_tab", tab))

    /**
     * single() fails the test if no fragment or more than one is visible, so switching tabs must
     * also hide the previous tab.
     */
    private fun MainActivity.visibleTab() = supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun startShowsThreeTabsAndSwitchesBetweenThem() {
        acceptPrivacyBeforeStart()
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Titles are read in menu order, which also fixes the order of the three tabs.
        assertEquals(listOf("首页", "消息", "我的"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertTrue(activity.visibleTab() is HomeFragment)
        nav.selectedItemId = R.id.tab_messages
        assertTrue(activity.visibleTab() is MessagesFragment)
        nav.selectedItemId = R.id.tab_mine
        assertTrue(activity.visibleTab() is MineFragment)
    }

    @Test
    fun openTabMineWhileLoggedOutShowsTheLoginForm() {
        acceptPrivacyBeforeStart()
        val activity = start("mine")
        // The login form may appear after start returns, so the test waits for etUsername instead
        // of checking at once.
        TestSupport.waitUntil { activity.findViewById<EditText>(R.id.etUsername) != null }
        assertTrue(activity.visibleTab() is MineFragment)
    }

    @Test
    fun privacyConsentIsAskedOnceAndStartsTheWebViewPreload() {
        // Clearing privacy_pref removes the accepted flag, and destroying the preloader first
        // means a non-null get() later can only come from accepting the dialog.
        app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().clear().commit()
        WebViewPreloader.destroy()
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button is the accept action that stores privacyAccepted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { !dialog.isShowing }
        assertTrue(app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).getBoolean("privacyAccepted", false))
        assertNotNull(WebViewPreloader.get())
        // After consent a second start must show no new dialog, so the latest dialog is still the
        // first one.
        start()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeTabInjectsLoginStateAfterLoginAndClearsItAfterLogout() {
        acceptPrivacyBeforeStart()
        val activity = start()
        // The Home tab's WebView is the first child of webview_container.
        val web = activity.findViewById<android.view.ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://app-"))
        // A page on a known host lets the cookie checks below read cookies for app-site.example.
        web.loadUrl("https://app-site.example?source=android_app")

        // Signing in user 1002 from outside the UI must make the Home tab evaluate a setItem of
        // this login's session_id and set a user_id cookie for the page's host.
        val login = TestSupport.signIn(app, "13800000002")
        TestSupport.waitUntil { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("setItem('session_id', '${login.getString("session_id")}')") }
        assertTrue(CookieManager.getInstance().getCookie("app-site.example").contains("user_id=1002"))

        UserSession.clearSession(app)
        // After logout the tab evaluates removeItem('session_id'); orEmpty covers getCookie
        // returning null once no cookie is left.
        TestSupport.waitUntil { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("removeItem('session_id')") }
        assertFalse(CookieManager.getInstance().getCookie("app-site.example").orEmpty().contains("session_id"))
    }

    @Test
    fun homeTabGrantsCaptureOnlyToItsSiteAndWithTheAppsPermission() {
        acceptPrivacyBeforeStart()
        val activity = start()
        val web = activity.findViewById<android.view.ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
        // Answers are recorded in order, so one list shows both how many requests got an answer
        // and which answer each got.
        val answers = mutableListOf<String>()
        val ask = { origin: String, resource: String ->
            web.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(resource)
                override fun grant(resources: Array<out String>?) { answers += "grant" }
                override fun deny() { answers += "deny" }
            })
        }
        ask("https://other.example/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        ask("https://app-site.example/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        ask("https://app-site.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Three requests but only two answers: one request is left with neither grant nor deny at
        // this point.
        assertEquals(listOf("deny", "grant"), answers)
        // Granting CAMERA on the shadow application turns the same video capture request into a
        // grant.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        ask("https://app-site.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertEquals(listOf("deny", "grant", "grant"), answers)
    }

    @Test
    fun webViewActivityLoadsItsTargetUrl() {
        val activity = TestSupport.start(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("target_url", "https://portal.example?post_id=3"))
        // WebViewActivity's WebView sits inside a container that is the first child of the content
        // view, and the target URL is loaded unchanged, query string included.
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("https://portal.example?post_id=3", shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
