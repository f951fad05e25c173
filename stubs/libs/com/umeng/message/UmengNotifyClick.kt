// Stand-in for Umeng's UmengNotifyClick (com.umeng.message, not served by any registry), as
// MfrMessageActivity uses it. Not Umeng: the message is the launching intent's string extra "body"
// (a JSON object), handed to onMessage; an intent without it gives nothing.
package com.umeng.message

import android.app.Activity
import android.content.Intent
import com.umeng.message.entity.UMessage
import org.json.JSONObject

abstract class UmengNotifyClick {
    abstract fun onMessage(msg: UMessage?)

    fun onCreate(activity: Activity, intent: Intent) = deliver(intent)

    fun onNewIntent(intent: Intent) = deliver(intent)

    private fun deliver(intent: Intent) {
        val body = intent.getStringExtra("body") ?: return
        onMessage(runCatching { UMessage(JSONObject(body)) }.getOrNull())
    }
}
