/*
 * Exposes methods that a WebView page calls to trigger native actions: refreshing the interaction
 * summary and showing a local notification, or opening a user profile, the interaction center, a
 * post target or a mall store. Methods taking JSON strings parse them with JSONObject and swallow
 * every Throwable, so a malformed payload does nothing. JavascriptInterface methods run on a
 * WebView thread, not the main thread. Activities are started from the held context with
 * FLAG_ACTIVITY_NEW_TASK, which startActivity needs when that context is not an Activity.
 */
package com.raltelor.raltelor.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.ui.UserProfileActivity
import com.raltelor.raltelor.ui.mall.MallNavigation
import org.json.JSONObject

/**
 * H5 与原生桥接。H5 调用这里通知本机刷新未读。
 */
class WebAppInterface(private val context: Context) {

    /**
     * H5 通知接口：收到互动推送或需要提醒时调用
     * @param body 参数，例如：{"biz_type":"interaction","type":"reply","title":"回复了你","content":"xxx"}
     */
    @JavascriptInterface
    fun notify(body: String) {
        try {
            val json = JSONObject(body)

            // 1. 刷新互动摘要
            val bizType = json.optString("biz_type")
            // Only biz_type "interaction" triggers the refresh and notification; other types are
            // ignored.
            if (bizType == "interaction") {
                InteractionManager.getInstance(context).handlePushRefresh()
                // Blank or missing title and content are replaced with defaults, and the whole
                // payload goes along with the notification.
                val title = json.optString("title").ifBlank { "互动通知" }
                val content = json.optString("content").ifBlank { "你有新的评论或回复" }
                PushCoordinator.showLocalInteractionNotification(context, title, content, json)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * H5 仍可主动刷新互动摘要（供前端手动调用）
     */
    @JavascriptInterface
    fun refreshInteractionSummary() {
        InteractionManager.getInstance(context).handlePushRefresh()
    }

    @JavascriptInterface
    fun openNativeUserProfile(userId: Int) {
        // Non-positive ids are ignored.
        if (userId <= 0) return
        val intent = Intent(context, UserProfileActivity::class.java).apply {
            putExtra("user_id", userId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun openInteractionCenter() {
        InteractionNavigator.openInteractionCenter(context)
    }

    @JavascriptInterface
    fun openPostDetail(jsonBody: String) {
        try {
            val json = JSONObject(jsonBody)
            // Rebuilds the payload into a "custom" JSON string, puts it in an Intent extra and
            // passes that to PushCoordinator.parseInteraction; navigation happens only if that
            // returns non-null.
            val custom = JSONObject()
            // interaction_id falls back to the current time when absent.
            custom.put("interaction_id", json.optLong("interaction_id", System.currentTimeMillis()))
            custom.put("type", json.optString("type"))
            // The camelCase key wins, then snake_case, then 0. Example: {"post_id":7} has no
            // postId, so 7 is used.
            custom.put("post_id", json.optInt("postId", json.optInt("post_id")))
            custom.put("comment_id", json.optInt("commentId", json.optInt("comment_id")))
            custom.put("reply_id", json.optInt("replyId", json.optInt("reply_id")))
            custom.put("target_url", json.optString("targetUrl", json.optString("target_url")))
            val intent = Intent().apply {
                putExtra("custom", custom.toString())
            }
            val interaction = PushCoordinator.parseInteraction(intent)
            if (interaction != null) {
                InteractionNavigator.openInteractionTarget(context, interaction)
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun openMallStore(jsonBody: String) {
        try {
            val json = JSONObject(jsonBody)
            // Here the snake_case key is checked first; a missing or non-positive merchant id
            // returns without navigating.
            val merchantId = when {
                json.has("merchant_id") -> json.optLong("merchant_id", 0L)
                json.has("merchantId") -> json.optLong("merchantId", 0L)
                else -> 0L
            }
            if (merchantId <= 0L) return
            val productId = when {
                json.has("product_id") -> json.optLong("product_id", 0L)
                json.has("productId") -> json.optLong("productId", 0L)
                else -> 0L
            }
            val intent = MallNavigation.intentToStore(
                context,
                merchantId,
                productId.takeIf { it > 0L }
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val appContext = context.applicationContext
            val handler = Handler(Looper.getMainLooper())
            // startActivity is posted to the main looper with the application context instead of
            // running on the bridge thread.
            handler.post {
                appContext.startActivity(intent)
            }
        } catch (_: Throwable) {
        }
    }
}
