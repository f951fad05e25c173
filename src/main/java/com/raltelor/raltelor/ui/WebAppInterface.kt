/*
 * Bridge that page JavaScript in a WebView calls into: each method takes a JSON string or an id
 * from the page, reads the fields it needs and hands off to native helpers for interaction
 * notifications, user profiles, the interaction center, post detail and mall stores. Every method
 * that parses JSON catches its own errors, so a malformed body from the page is dropped instead of
 * being thrown back into the WebView.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.ui.mall.MallNavigation
import com.raltelor.raltelor.util.InteractionNavigator
import com.raltelor.raltelor.util.PushCoordinator
import org.json.JSONObject

class WebAppInterface(private val context: Context) {

    /**
     * Acts only on bodies whose biz_type is interaction. The bare return leaves notify itself
     * because runCatching is inline. The interaction data is refreshed before the local
     * notification is shown, and the whole parsed JSON goes along as its payload.
     */
    @JavascriptInterface
    fun notify(body: String) {
        runCatching {
            val json = JSONObject(body)
            if (json.optString("biz_type") != "interaction") {
                return
            }
            InteractionManager.getInstance(context).handlePushRefresh()

            // A blank or missing title or content falls back to fixed default text, so the
            // notification never shows an empty line.
            val title = json.optString("title").ifBlank { "互动通知" }
            val content = json.optString("content").ifBlank { "你有新的评论或回复" }
            PushCoordinator.showLocalInteractionNotification(
                context = context,
                title = title,
                body = content,
                payload = json
            )
        }
    }

    @JavascriptInterface
    fun report(jsonBody: String) {
        try {
            val json = JSONObject(jsonBody)
            json.optString("target_type", json.optString("type", "post"))

            when {
                json.has("postId") -> json.getInt("postId")
                json.has("id") -> json.getInt("id")
                json.has("post_id") -> json.getInt("post_id")
            }
        } catch (e: Exception) {
            println("解析举报数据失败: ${e.message}")
        }
    }

    @JavascriptInterface
    fun openUserProfile(jsonBody: String) {
        try {
            val json = JSONObject(jsonBody)
            json.getInt("userId")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ids of zero or below are ignored. FLAG_ACTIVITY_NEW_TASK lets the start succeed when context
     * is not an Activity.
     */
    @JavascriptInterface
    fun openNativeUserProfile(userId: Int) {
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

    /**
     * Rebuilds the page's fields into a push-style payload under the custom extra, so the same
     * parser used for push intents turns it into the notification that InteractionNavigator opens.
     */
    @JavascriptInterface
    fun openPostDetail(jsonBody: String) {
        runCatching {
            val json = JSONObject(jsonBody)
            val pushData = JSONObject().apply {
                // With no interaction_id in the body, the current time in milliseconds is used as
                // the id.
                put("interaction_id", json.optLong("interaction_id", System.currentTimeMillis()))
                put("type", json.optString("type"))
                // The camelCase key wins over the snake_case one, and 0 is used when both are
                // absent. For example, {"post_id":7} yields 7, while {"postId":3,"post_id":7}
                // yields 3.
                put("post_id", json.optInt("postId", json.optInt("post_id")))
                put("comment_id", json.optInt("commentId", json.optInt("comment_id")))
                put("reply_id", json.optInt("replyId", json.optInt("reply_id")))
                put("target_url", json.optString("targetUrl", json.optString("target_url")))
            }
            val notification = PushCoordinator.parseInteraction(
                Intent().putExtra("custom", pushData.toString())
            )
            // When the parser rejects the payload, nothing is opened.
            if (notification != null) {
                InteractionNavigator.openInteractionTarget(context, notification)
            }
        }
    }

    @JavascriptInterface
    fun openMallStore(jsonBody: String) {
        // merchant_id is checked before merchantId. A missing or non-positive merchant aborts the
        // call, and a product id of zero or below becomes null. For example,
        // {"merchantId":12,"product_id":0} opens store 12 with no product.
        runCatching {
            val json = JSONObject(jsonBody)
            val merchantId = when {
                json.has("merchant_id") -> json.optLong("merchant_id")
                json.has("merchantId") -> json.optLong("merchantId")
                else -> 0L
            }
            if (merchantId <= 0L) return

            val productId = when {
                json.has("product_id") -> json.optLong("product_id").takeIf { it > 0L }
                json.has("productId") -> json.optLong("productId").takeIf { it > 0L }
                else -> null
            }
            val intent = MallNavigation.intentToStore(context, merchantId, productId)
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            // JavascriptInterface methods run off the main thread, so the start is posted to the
            // main looper using the application context, which was captured before posting.
            val applicationContext = context.applicationContext
            Handler(Looper.getMainLooper()).post {
                applicationContext.startActivity(intent)
            }
        }
    }
}
