/*
 * Keeps one process-wide WebView that is configured and starts loading the home page on the first
 * init call; later init calls do nothing until destroy clears it. syncLoginState reloads the page
 * only when the login flag changes the URL, and lastLoadedUrl tracks the URL to compare against.
 * createConfiguredWebView is public and returns separately configured views that the singleton
 * does not track.
 */
package com.raltelor.raltelor.util

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import com.raltelor.raltelor.ui.RaltelorWebViewClient

/**
 * WebView 预加载管理器
 * 初始化时创建并加载首页，登录状态变化时刷新
 */
object WebViewPreloader {

    /**
     * The last URL that was requested, so that syncLoginState can skip redundant reloads; destroy
     * resets it to null.
     */
    private var lastLoadedUrl: String? = null
    private var webView: WebView? = null

    fun init(context: Context, isLoggedIn: Boolean = false) {
        if (webView != null) return

        // The long-lived static view is built on the application context rather than on the
        // caller's Activity.
        val appContext = context.applicationContext

        val wv = createConfiguredWebView(appContext, isLoggedIn)
        lastLoadedUrl = buildUrl(isLoggedIn)

        webView = wv
    }

    fun get(): WebView? = webView

    fun syncLoginState(isLoggedIn: Boolean) {
        val url = buildUrl(isLoggedIn)
        // For example, two calls with true both build login=true, so the second call returns here
        // without reloading.
        if (url == lastLoadedUrl) return
        // If init never ran, nothing loads, but the URL is still recorded.
        webView?.loadUrl(url)
        lastLoadedUrl = url
    }

    fun createConfiguredWebView(context: Context, isLoggedIn: Boolean = false): WebView {
        return WebView(context).apply {
            applyCommonSettings(context.applicationContext)
            loadUrl(buildUrl(isLoggedIn))
        }
    }

    fun destroy() {
        webView?.destroy()
        webView = null
        lastLoadedUrl = null
    }

    private fun WebView.applyCommonSettings(context: Context) {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true

            cacheMode = WebSettings.LOAD_DEFAULT

            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            setSupportZoom(false)
        }

        isLongClickable = false
        isHapticFeedbackEnabled = false
        // Returning true consumes the long press, so no default selection or context menu appears.
        setOnLongClickListener { true }

        webViewClient = RaltelorWebViewClient(null)

        // Page scripts reach this object through the global name Android.
        addJavascriptInterface(
            WebAppInterface(context),
            "Android"
        )
    }

    fun getHomeUrl(isLoggedIn: Boolean): String = buildUrl(isLoggedIn)

    private fun buildUrl(isLoggedIn: Boolean): String {
        return "https://app-home.example?source=android_app&login=" + if (isLoggedIn) "true" else "false"
    }
}
