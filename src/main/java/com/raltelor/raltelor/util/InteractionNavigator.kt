/*
 * Builds and starts the intents that open interaction screens from notifications or from in-app
 * taps. openInteractionCenter opens the list screen, with an optional group. openInteractionTarget
 * sends an item with a positive postId to the post detail screen. Any other item goes to a web
 * view, with a URL built by buildTargetUrl. Every intent carries the from_push flag and the extra
 * keys declared here.
 */
package com.raltelor.raltelor.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import api.InteractionNotification

import com.raltelor.raltelor.ui.InteractionCenterActivity
import com.raltelor.raltelor.ui.PostDetailActivity
import com.raltelor.raltelor.ui.WebViewActivity

object InteractionNavigator {
    /**
     * These are the extra key names put on every intent built by this object.
     */
    const val EXTRA_GROUP = "interaction_group"
    const val EXTRA_FROM_PUSH = "from_push"
    const val EXTRA_POST_ID = "post_id"
    const val EXTRA_COMMENT_ID = "comment_id"
    const val EXTRA_REPLY_ID = "reply_id"
    const val EXTRA_TARGET_URL = "target_url"

    fun openInteractionCenter(context: Context, fromPush: Boolean = false, group: String? = null) {
        val intent = Intent(context, InteractionCenterActivity::class.java).apply {
            // The context passed in may not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_FROM_PUSH, fromPush)
            // When group is null, the extra is left off entirely rather than stored as null.
            if (group != null) {
                putExtra(EXTRA_GROUP, group)
            }
        }
        context.startActivity(intent)
    }

    fun openInteractionTarget(context: Context, item: InteractionNotification, fromPush: Boolean = false) {
        val postId = item.postId
        // A null, zero or negative postId falls through to the web view path.
        val intent = if (postId != null && postId > 0) {
            Intent(context, PostDetailActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_POST_ID, postId)
                // Comment and reply ids are added only when present, so a missing key means the
                // item had no such id.
                item.commentId?.let { putExtra(EXTRA_COMMENT_ID, it) }
                item.replyId?.let { putExtra(EXTRA_REPLY_ID, it) }
                putExtra(EXTRA_FROM_PUSH, fromPush)
            }
        } else {
            Intent(context, WebViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_TARGET_URL, buildTargetUrl(item))
                putExtra(EXTRA_FROM_PUSH, fromPush)
            }
        }
        context.startActivity(intent)
    }

    fun buildTargetUrl(item: InteractionNotification): String {
        // A non-blank targetUrl from the item wins, and none of the fields below are added to it.
        item.targetUrl?.takeIf { it.isNotBlank() }?.let { return it }
        // This fallback host and its two fixed query parameters apply only when the item has no
        // usable targetUrl.
        val builder = Uri.Builder()
            .scheme("https")
            .authority("portal.example")
            .appendQueryParameter("source", "android_app")
            .appendQueryParameter("open", "interaction")
        // Each optional field is appended only when it is non-null, and postId may be zero or
        // negative here. For example, postId 12 with type "like" yields the query
        // source=android_app&open=interaction&post_id=12&interaction_type=like.
        item.postId?.let { builder.appendQueryParameter("post_id", it.toString()) }
        item.commentId?.let { builder.appendQueryParameter("comment_id", it.toString()) }
        item.replyId?.let { builder.appendQueryParameter("reply_id", it.toString()) }
        item.type?.let { builder.appendQueryParameter("interaction_type", it) }
        return builder.build().toString()
    }
}
