/*
 * Shows the app's web site in a WebView and keeps the page's login state matched to UserSession.
 * It reuses a WebView from WebViewPreloader when one exists. Session data is written into cookies
 * and localStorage by injectLocalStorageIfNeeded, which runs from the login-state listener, from
 * page-load progress, from onResume and when the fragment is shown again. A key built from the
 * session fields stops the same data from being injected twice. The WebChromeClient sends camera,
 * microphone and file-upload requests through Activity Result launchers and keeps each open
 * request in a pending field until its result comes back.
 */
package com.raltelor.raltelor.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import api.UserSession

import com.raltelor.raltelor.R
import com.raltelor.raltelor.util.WebViewPreloader

import java.io.File

/**
 * The session listener lives from onCreate to onDestroy, while the WebView lives only from
 * onCreateView to onDestroyView, so every use of webView must allow for null.
 */
class HomeFragment : Fragment() {
    private var webView: WebView? = null
    /**
     * Holds the last buildSessionSyncKey value that was injected; a non-forced sync with an equal
     * key returns early. It starts as null, so the first sync that reaches the key check always
     * injects.
     */
    private var lastSyncedSessionKey: String? = null
    /**
     * Holds the URL that already got its mid-load injection; it is cleared whenever progress is 15
     * or below, so a new load of the same URL injects again.
     */
    private var lastProgressInjectedUrl: String? = null
    /**
     * Becomes true after the first fully loaded site page, while logged in, gets its forced
     * injection. It never resets for this fragment instance, so that step runs at most once.
     */
    private var coldStartReloadDone = false
    /**
     * At most one page capture request waits here at a time; it is answered by
     * requestCapturePermissions or denied in onDestroyView.
     */
    private var pendingCapturePermissionRequest: PermissionRequest? = null
    /**
     * Every path that takes this callback ends by calling onReceiveValue once, with a Uri array or
     * null, and then clears the field.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The content Uri the camera writes into; it only matters while a capture is in progress.
     */
    private var pendingCameraUriForWebView: Uri? = null

    // 定义监听器
    private val loginStateListener: (Boolean) -> Unit = { isLoggedIn ->
        activity?.runOnUiThread {
            // Runs on the UI thread because WebView calls need it. force=true skips the
            // unchanged-key shortcut, so each login-state event pushes the current state to the
            // page.
            webView?.let { wv ->
                injectLocalStorageIfNeeded(wv, force = true)
            }
        }
    }

    private val requestCapturePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val granted = results.values.all { it }
            val pendingRequest = pendingCapturePermissionRequest
            // The field is cleared before answering, so a request that has already been granted or
            // denied is never answered again.
            pendingCapturePermissionRequest = null
            if (granted && pendingRequest != null) {
                // Grants every resource the page asked for, including ones that needed no app
                // permission.
                pendingRequest.grant(pendingRequest.resources)
            } else {
                pendingRequest?.deny()
            }
        }

    /**
     * Used only by the file chooser's capture path; a refusal closes the chooser with null so the
     * page callback is not left open.
     */
    private val requestCameraPermissionForWebView =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchCameraForWebView()
            } else {
                finishFileChooserWithNull()
            }
        }

    /**
     * On success the camera has written into pendingCameraUriForWebView, and that Uri becomes the
     * chooser's single result; on cancel or failure the result is null.
     */
    private val takePictureForWebView =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val pendingUri = pendingCameraUriForWebView
            pendingCameraUriForWebView = null
            val callback = pendingFileChooserCallback
            pendingFileChooserCallback = null

            if (success && pendingUri != null && callback != null) {
                callback.onReceiveValue(arrayOf(pendingUri))
            } else {
                callback?.onReceiveValue(null)
            }
        }

    /**
     * GetContent gives null when the user backs out, and that null is passed on so the page sees a
     * cancelled selection.
     */
    private val pickImageForWebView =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val callback = pendingFileChooserCallback
            pendingFileChooserCallback = null

            if (uri != null && callback != null) {
                callback.onReceiveValue(arrayOf(uri))
            } else {
                callback?.onReceiveValue(null)
            }
        }

    /**
     * Shared cancel path: it answers the open chooser with null and drops the camera Uri. With
     * nothing pending it only resets the fields.
     */
    private fun finishFileChooserWithNull() {
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null
        pendingCameraUriForWebView = null
    }

    /**
     * The timestamp in milliseconds gives each capture its own cache file, shared through the
     * app's FileProvider authority, which is the package name plus ".fileprovider".
     */
    private fun launchCameraForWebView() {
        val context = requireContext()
        val photoFile = File(context.cacheDir, "webview_camera_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
        pendingCameraUriForWebView = uri

        // This intent is only used to check that some app can handle image capture; the
        // TakePicture contract launches its own intent with the same Uri.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        if (intent.resolveActivity(context.packageManager) != null) {
            takePictureForWebView.launch(uri)
        } else {
            // If no camera app exists, the chooser is answered with null right away instead of
            // waiting.
            finishFileChooserWithNull()
        }
    }

    /**
     * The listener is a single stored lambda, so the removal in onDestroy matches the same
     * instance that is added here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册全局登录状态监听
        UserSession.addStateListener(loginStateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 销毁时取消监听，防止内存泄漏
        UserSession.removeStateListener(loginStateListener)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val webContainer = view.findViewById<ViewGroup>(R.id.webview_container)

        // 优先复用预加载的 WebView，没有则新建
        webView = WebViewPreloader.get()?.also { preloadedWebView ->
            (preloadedWebView.parent as? ViewGroup)?.removeView(preloadedWebView)
            // The preloaded view was detached from any earlier parent just above, because Android
            // refuses to add a View that already has a parent.
            webContainer.addView(preloadedWebView)
            setupWebView(preloadedWebView)
        } ?: run {
            // Fallback when the preloader has no view; createConfiguredWebView gets the current
            // login state.
            val newInstance = WebViewPreloader.createConfiguredWebView(
                requireContext(),
                UserSession.isLoggedIn()
            )
            webContainer.addView(newInstance)
            setupWebView(newInstance)
            newInstance
        }

        return view
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(targetWebView: WebView) {
        val settings = targetWebView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Long-press is consumed at the view level, because the listener returns true, and it is
        // also blocked inside the page by injectLongPressJsGuard.
        targetWebView.isLongClickable = false
        targetWebView.isHapticFeedbackEnabled = false
        targetWebView.setOnLongClickListener { true }

        val originalUA = settings.userAgentString
        // The suffix is added only if it is missing, because a reused preloaded WebView keeps its
        // settings and may go through setupWebView more than once.
        if (!originalUA.contains("android_app")) settings.userAgentString = "$originalUA android_app"

        // JS 桥接对象以 "Android" 名称暴露给网页
        val appContext = requireContext().applicationContext
        // Every page loaded in this view can reach the bridge under the name "Android"; the bridge
        // gets the application context rather than the fragment's.
        targetWebView.addJavascriptInterface(WebAppInterface(appContext), "Android")

        // 设置自定义 WebViewClient
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The webViewClient getter exists only from API 26, so only there can an existing
            // RaltelorWebViewClient on a reused view be kept; on older versions a new client is
            // always set.
            if (targetWebView.webViewClient !is RaltelorWebViewClient) {
                targetWebView.webViewClient = RaltelorWebViewClient(null)
            }
        } else {
            targetWebView.webViewClient = RaltelorWebViewClient(null)
        }

        targetWebView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Work is moved to the UI thread, and isAdded is checked again there because the
                // fragment may have detached in the meantime. The origin must pass isAppSiteUrl.
                activity?.runOnUiThread {
                    // Only the app's own site gets page permissions.
                    if (!isAdded || !isAppSiteUrl(request.origin?.toString())) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Microphone and camera capture each need the app's own permission too.
                    val capturePermissions = buildList {
                        // Maps web capture resources to Android runtime permissions; other
                        // resources add nothing here and are granted as requested.
                        if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) add(Manifest.permission.RECORD_AUDIO)
                        if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) add(Manifest.permission.CAMERA)
                    }
                    // When no runtime permission is involved, the request is granted in full right
                    // away.
                    if (capturePermissions.isEmpty()) {
                        request.grant(request.resources)
                        return@runOnUiThread
                    }

                    val granted = capturePermissions.all {
                        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
                    }

                    if (granted) {
                        request.grant(request.resources)
                    } else {
                        // An older waiting request is denied before the new one replaces it, so no
                        // request is left without an answer.
                        pendingCapturePermissionRequest?.deny()
                        pendingCapturePermissionRequest = request
                        requestCapturePermissions.launch(capturePermissions.toTypedArray())
                    }
                }
            }

            // Returning false tells WebView this method did not take the callback; returning true
            // makes this fragment responsible for answering it.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (filePathCallback == null || !isAdded) {
                    return false
                }

                // An earlier chooser that is still open is answered with null first, so only one
                // callback is in flight.
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = filePathCallback

                // Capture mode, as set by an input's capture attribute, goes straight to the
                // camera; otherwise the image picker is opened.
                val captureEnabled = fileChooserParams?.isCaptureEnabled == true
                if (captureEnabled) {
                    val hasCameraPermission = ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED

                    if (hasCameraPermission) {
                        launchCameraForWebView()
                    } else {
                        requestCameraPermissionForWebView.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    pickImageForWebView.launch("image/*")
                }

                return true
            }

            // Progress is split into bands: at 15 or below the per-URL marker resets, from 16 to
            // 79 one injection runs, and at 100 the cold-start step and the page hook run.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress <= 15) {
                    lastProgressInjectedUrl = null
                }

                val currentUrl = view?.url
                val isSiteUrl = !currentUrl.isNullOrBlank() && currentUrl.contains("app-site.example")

                // This runs once per URL per load. For example, with callbacks at 10, 30 and 60 on
                // the same URL: 10 resets the marker, 30 injects, and 60 skips because the URL
                // matches.
                if (newProgress in 16..79 && !currentUrl.isNullOrBlank() && currentUrl != lastProgressInjectedUrl) {
                    lastProgressInjectedUrl = currentUrl
                    injectLongPressJsGuard(view)
                    // While the cold-start forced sync is still due, skipReplace sets the page
                    // flag, so this mid-load injection does not start the reload by
                    // location.replace.
                    val shouldReloadAfterColdStart =
                        UserSession.isLoggedIn() && !coldStartReloadDone && isSiteUrl
                    injectLocalStorageIfNeeded(
                        view,
                        skipReplace = shouldReloadAfterColdStart
                    )
                }

                // At 100, the first fully loaded site page while logged in gets a forced injection
                // that also skips the replace; coldStartReloadDone then stops any repeat.
                if (newProgress == 100) {
                    val finalUrl = view?.url
                    val isFinalSiteUrl = !finalUrl.isNullOrBlank() && finalUrl.contains("app-site.example")
                    val shouldReloadAfterColdStart =
                        UserSession.isLoggedIn() && !coldStartReloadDone && isFinalSiteUrl
                    if (shouldReloadAfterColdStart) {
                        coldStartReloadDone = true
                        view?.let { injectLocalStorageIfNeeded(it, force = true, skipReplace = true) }
                    }
                    // 额外兜底：无论是否 replace，都尝试触发一次全局登录状态应用
                    view?.evaluateJavascript(
                        "if (typeof window.applyLoginStateFromStorage === 'function') window.applyLoginStateFromStorage();",
                        null
                    )
                }
            }
        }
    }

    /**
     * The window flag makes repeated calls within one document do nothing more; a new page load
     * has a fresh window and installs the guard again. The capture-phase contextmenu listener
     * cancels the menu only for form fields and editable content.
     */
    private fun injectLongPressJsGuard(view: WebView?) {
        view?.evaluateJavascript(
            """
            (function() {
                if (window.__androidLongPressGuardInstalled) return;
                window.__androidLongPressGuardInstalled = true;

                var style = document.createElement('style');
                style.textContent = `
                    input, textarea, [contenteditable="true"] {
                        -webkit-touch-callout: none !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                    }
                `;
                document.head.appendChild(style);

                document.addEventListener('contextmenu', function(event) {
                    var target = event.target;
                    if (target && target.closest && target.closest('input, textarea, [contenteditable="true"]')) {
                        event.preventDefault();
                    }
                }, true);
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * While logged in, it returns early unless the view's URL is on the app's own https host;
     * while logged out it goes on for any page, so logout cleanup can run. onComplete is called on
     * every path, including the early returns.
     */
    private fun injectLocalStorageIfNeeded(
        view: WebView?,
        force: Boolean = false,
        skipReplace: Boolean = false,
        onComplete: (() -> Unit)? = null
    ) {
        if (UserSession.isLoggedIn() && !isAppSiteUrl(view?.url)) {
            onComplete?.invoke()
            return
        }

        // The key is stored before the asynchronous script runs, so a second call with the same
        // data right after this one returns early.
        val currentSessionKey = buildSessionSyncKey()
        if (!force && currentSessionKey == lastSyncedSessionKey) {
            onComplete?.invoke()
            return
        }

        lastSyncedSessionKey = currentSessionKey
        injectLocalStorage(view, skipReplace = skipReplace, onComplete = onComplete)
    }

    /**
     * The host is lowercased and the scheme is compared ignoring case. The host must equal the
     * site domain or end with a dot plus the domain, so "xapp-site.example" is rejected.
     */
    private fun isAppSiteUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == "app-site.example" || host.endsWith(".app-site.example"))
    }

    /**
     * When logged in, writes the session into cookies and localStorage; when logged out, clears
     * both. In either case the page may reload itself through location.replace.
     */
    private fun injectLocalStorage(
        view: WebView?,
        skipReplace: Boolean = false,
        onComplete: (() -> Unit)? = null
    ) {
        if (view == null) {
            onComplete?.invoke()
            return
        }
        // 仅读取内存中的会话数据进行注入
        if (UserSession.isLoggedIn()) {
            val uId = UserSession.getUserId()
            // Backslashes are escaped before quotes so the added escapes are not doubled; for
            // example, O'Neil becomes O\'Neil inside the single-quoted JS string.
            val email = (UserSession.getEmail() ?: "").replace("\\", "\\\\").replace("'", "\\'")
            val sessionId = UserSession.getSessionId() ?: ""
            // Line breaks are also removed from the nickname, because a raw newline would end the
            // JS string literal.
            val nickname = (UserSession.getNickname() ?: "").replace("\\", "\\\\").replace("'", "\\'").replace("\n", "")
            val isVip = UserSession.isVip().toString()
            val isPlus = UserSession.isPlus().toString()
            val raltelorCoin = UserSession.getRaltelorCoinBalance()
            val avatar = (UserSession.getAvatarUrl() ?: "").replace("\\", "\\\\").replace("'", "\\'")

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            val domain = "app-site.example"
            // Both cookies are set on the bare domain with Path=/, and flush then writes the
            // cookie store to storage.
            cookieManager.setCookie(domain, "session_id=$sessionId; Path=/")
            cookieManager.setCookie(domain, "user_id=$uId; Path=/")
            cookieManager.flush()

            // The flag lives on window, so once set it blocks the reload for the rest of that
            // document. Without it, the script reloads only when the stored login state or user id
            // changed, for example user 5 changing to user 7.
            val skipReplaceFlagJs = if (skipReplace) "window.__androidSkipReplace = true;" else ""

            val js = """
            $skipReplaceFlagJs
            try {
                var oldLoginState = window.localStorage.getItem('isLoggedIn');
                var oldUserId = window.localStorage.getItem('user_id');
                
                window.localStorage.setItem('isLoggedIn', 'true');
                window.localStorage.setItem('user_id', '$uId');
                window.localStorage.setItem('email', '$email');
                window.localStorage.setItem('session_id', '$sessionId');
                window.localStorage.setItem('username', '$nickname'); 
                window.localStorage.setItem('nicheng', '$nickname');
                window.localStorage.setItem('is_vip', '$isVip');
                window.localStorage.setItem('is_plus', '$isPlus');
                window.localStorage.setItem('raltelorCoinBalance', '$raltelorCoin');
                window.localStorage.setItem('raltelor_coin_balance', '$raltelorCoin');
                window.localStorage.setItem('avatar_url', '${avatar}');
                
                window.dispatchEvent(new Event('storage'));
                if (typeof window.applyLoginStateFromStorage === 'function') {
                    window.applyLoginStateFromStorage();
                }
                if (!window.__androidSkipReplace && (oldLoginState !== 'true' || oldUserId !== '$uId')) {
                    console.log("🔄 [Android] 登录成功或切换账号，正在重新加载纯净版 WebView...");
                    setTimeout(function() {
                        window.location.replace('https://app-site.example?source=android_app&login=true');
                    }, 50);
                }
            } catch(e) {
                console.error("❌ [Android] LocalStorage 注入失败: " + e);
            }
        """.trimIndent()

            // onComplete waits for the script's result callback, so it runs after the localStorage
            // writes.
            view.evaluateJavascript(js) {
                onComplete?.invoke()
            }
        } else {
            // 🚪 登出同步
            val js = """
            try {
                var oldLoginState = window.localStorage.getItem('isLoggedIn');
                
                window.localStorage.removeItem('isLoggedIn');
                window.localStorage.removeItem('user_id');
                window.localStorage.removeItem('email');
                window.localStorage.removeItem('session_id');
                window.localStorage.removeItem('username');
                window.localStorage.removeItem('nicheng');
                window.localStorage.removeItem('is_vip');
                window.localStorage.removeItem('is_plus');
                window.localStorage.removeItem('raltelorCoinBalance');
                window.localStorage.removeItem('raltelor_coin_balance');
                window.localStorage.removeItem('avatar_url');
                
                if (oldLoginState === 'true') {
                    console.log("🔄 [Android] 登出成功，正在重新加载纯净版 WebView...");
                    window.location.replace('https://app-site.example?source=android_app');
                }
            } catch(e) {
                console.error("❌ [Android] 清除 LocalStorage 失败: " + e);
            }
        """.trimIndent()

            // The logout script is not awaited: all cookies are removed and onComplete runs at
            // once. The page reloads only if it had isLoggedIn set to 'true', so a page that is
            // already logged out does not reload in a loop.
            view.evaluateJavascript(js, null)
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            onComplete?.invoke()
        }
    }

    // 视图销毁时清理 WebView 引用，防止内存泄漏
    override fun onDestroyView() {
        super.onDestroyView()
        // Any open page requests are answered here, so none is left waiting once the WebView is
        // gone.
        pendingCapturePermissionRequest?.deny()
        pendingCapturePermissionRequest = null
        finishFileChooserWithNull()
        webView?.onPause()
        (webView?.parent as? ViewGroup)?.removeView(webView)
        // A web view made for this fragment is destroyed; the preloaded one stays for reuse.
        if (webView !== WebViewPreloader.get()) webView?.destroy()
        webView = null // 释放引用
    }

    /**
     * Attaches the WebView again if onHiddenChanged detached it, then resumes it; the isHidden
     * check keeps a hidden fragment's view paused.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            webView?.let { wv ->
                if (wv.parent == null) {
                    val homeContainer = view?.findViewById<ViewGroup>(R.id.webview_container)
                    homeContainer?.addView(wv)
                }
                wv.onResume()
            }
        }
        // This sync runs even while hidden, but without force it only injects if the session data
        // changed since the last sync.
        webView?.let { wv -> injectLocalStorageIfNeeded(wv, force = false, skipReplace = false) }
    }

    /**
     * Hiding pauses and detaches the WebView but keeps the reference, so showing the fragment
     * again attaches the same page with its state.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            webView?.onPause()
            (webView?.parent as? ViewGroup)?.removeView(webView)
        } else {
            webView?.let { wv ->
                // 重新显示时，如果没挂载，重新挂载到容器里
                if (wv.parent == null) {
                    val homeContainer = view?.findViewById<ViewGroup>(R.id.webview_container)
                    homeContainer?.addView(wv)
                }
                wv.onResume()
                injectLocalStorageIfNeeded(wv, force = false, skipReplace = false)
            }
        }
    }

    /**
     * Joins every injected field with "|", so a change in any one of them gives a new key. For
     * example, a coin balance going from 10 to 12 lets the next non-forced sync run. Every
     * logged-out state gives the same fixed key, so repeated logged-out syncs inject only once.
     */
    private fun buildSessionSyncKey(): String {
        if (!UserSession.isLoggedIn()) {
            return "logged_out"
        }

        return listOf(
            "logged_in",
            UserSession.getUserId(),
            UserSession.getSessionId() ?: "",
            UserSession.getEmail() ?: "",
            UserSession.getNickname() ?: "",
            UserSession.isVip().toString(),
            UserSession.isPlus().toString(),
            UserSession.getRaltelorCoinBalance().toString(),
            UserSession.getAvatarUrl() ?: ""
        ).joinToString(separator = "|")
    }
}
