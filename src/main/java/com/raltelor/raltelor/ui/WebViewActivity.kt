/*
 * Shows a full-screen WebView in a plain FrameLayout, taken from one of three sources: a new
 * WebView that loads the target_url extra, the WebView held by WebViewPreloader, or a newly
 * configured fallback when nothing is preloaded. Only WebViews this activity builds itself are
 * kept in dedicatedWebView and destroyed in onDestroy.
 */
package com.raltelor.raltelor.ui

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import api.UserSession
import com.raltelor.raltelor.util.WebViewPreloader

class WebViewActivity : AppCompatActivity() {

    /**
     * Set only for WebViews created here, so onDestroy never destroys the shared preloaded
     * instance.
     */
    private var dedicatedWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(container)

        val legacyTargetUrl = intent.getStringExtra("target_url")
        // A non-blank target_url takes priority and skips the preloaded WebView entirely.
        if (!legacyTargetUrl.isNullOrBlank()) {
            val standaloneWebView = WebViewPreloader.createConfiguredWebView(
                context = this,
                isLoggedIn = UserSession.isLoggedIn()
            )
            standaloneWebView.loadUrl(legacyTargetUrl)
            container.addView(standaloneWebView)
            dedicatedWebView = standaloneWebView
            return
        }

        val preloadedWebView = WebViewPreloader.get()
        // A View can have only one parent, so the preloaded WebView is detached from any earlier
        // container first; otherwise addView would throw.
        if (preloadedWebView != null) {
            (preloadedWebView.parent as? ViewGroup)?.removeView(preloadedWebView)
            container.addView(preloadedWebView)
        } else {
            val fallbackWebView = WebViewPreloader.createConfiguredWebView(
                context = this,
                isLoggedIn = UserSession.isLoggedIn()
            )
            dedicatedWebView = fallbackWebView
            container.addView(fallbackWebView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dedicatedWebView?.destroy()
        dedicatedWebView = null
    }
}
