package com.raltelor.raltelor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import api.UserSession
import com.raltelor.raltelor.manager.ChatManager
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.util.LocationUploadManager
import com.raltelor.raltelor.util.PushCoordinator
import com.raltelor.raltelor.util.WebViewPreloader

class RaltelorApplication : Application() {
    private lateinit var chatManager: ChatManager
    @Volatile private var currentActivity: Activity? = null
    private lateinit var interactionManager: InteractionManager
    private var startedActivities = 0

    /**
     * Login reconnects and refreshes; logout disconnects and clears both caches.
     */
    private val sessionStateListener: (Boolean) -> Unit = { isLoggedIn ->
        WebViewPreloader.syncLoginState(isLoggedIn)
        if (isLoggedIn) {
            // Skipped when no activity is current.
            currentActivity?.let { LocationUploadManager.requestPermissionAndUpload(it, "login_state_changed") }
            chatManager.connectSocket()
            interactionManager.refreshSummary()
        } else {
            chatManager.disconnectSocket()
            chatManager.clearCache()
            interactionManager.clearCache()
        }
    }

    override fun onCreate() {
        super.onCreate()
        UserSession.restoreSession(this)
        chatManager = ChatManager.getInstance(this)

        // 隐私政策同意后才初始化 WebView 预热和推送
        val privacyAccepted = isPrivacyAccepted(this)
        // Defaults to false, so nothing here runs before consent is stored.
        if (privacyAccepted) {
            try {
                WebViewPreloader.init(this, UserSession.isLoggedIn())
                PushCoordinator.initialize(this)
            } catch (e: Throwable) {
                Log.e("RaltelorApp", "WebView/推送初始化失败（已忽略，避免闪退）", e)
            }
        }

        // Must be assigned before the listener is added, since the listener reads this lateinit
        // field.
        interactionManager = InteractionManager.getInstance(this)
        UserSession.addStateListener(sessionStateListener)
        // Covers a session already restored at startup.
        if (UserSession.isLoggedIn()) {
            chatManager.connectSocket()
            interactionManager.refreshSummary()
        }

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
                startedActivities += 1
                // Only the zero-to-one transition counts as entering the foreground, so switching
                // activities doesn't reconnect.
                if (startedActivities == 1 && UserSession.isLoggedIn()) {
                    LocationUploadManager.requestPermissionAndUpload(activity, "app_foreground")
                    chatManager.connectSocket()
                    interactionManager.refreshSummary()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped so an unmatched stop can't make the count negative.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                // Cleared only if still this activity; the next one may already have started.
                if (currentActivity == activity) currentActivity = null
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                LocationUploadManager.onActivityResumed(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity == activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** Stores the privacy consent and starts what waits for it. */
    fun acceptPrivacy() {
        getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
        WebViewPreloader.init(this, UserSession.isLoggedIn())
        PushCoordinator.initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Android doesn't call onTerminate on real devices, so this rarely runs.
        WebViewPreloader.destroy()
    }

    companion object {
        private const val PRIVACY_PREFS_NAME = "privacy_pref"
        private const val KEY_PRIVACY_ACCEPTED = "privacyAccepted"

        fun isPrivacyAccepted(context: Context): Boolean {
            return context.getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_ACCEPTED, false)
        }
    }
}
