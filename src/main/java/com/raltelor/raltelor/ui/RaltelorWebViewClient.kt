package com.raltelor.raltelor.ui

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's WebViewClient: pages stay inside the WebView; [onPageFinished], when given, hears each
 * page that finishes loading.
 */
class RaltelorWebViewClient(private val onPageFinished: ((String?) -> Unit)?) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished?.invoke(url)
    }
}
