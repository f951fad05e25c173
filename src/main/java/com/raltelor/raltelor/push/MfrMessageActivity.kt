/*
 * Shows the raw body of a push notification opened from the notification tray. Both the launching
 * intent and any later one go to a UmengNotifyClick helper, whose onMessage callback logs the body
 * and writes it into the layout's text view.
 */
package com.raltelor.raltelor.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import com.raltelor.raltelor.R
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

class MfrMessageActivity : Activity() {

    companion object {
        private const val TAG = "MfrMessageActivity"
    }

    /**
     * A null message or null raw payload becomes an empty string, which leaves the text unchanged.
     * The view write is posted with runOnUiThread, so it runs on the main thread whichever thread
     * calls onMessage.
     */
    private val notificationClick = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage?) {
            val content = msg?.raw?.toString() ?: ""
            Log.d(TAG, "onMessage body=$content")

            if (content.isNotEmpty()) {
                runOnUiThread {
                    findViewById<TextView>(R.id.tv)?.text = content
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mfr_message_layout)
        notificationClick.onCreate(this, intent)
    }

    /**
     * Intents delivered to an already running instance are forwarded too, so a later notification
     * click is also handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notificationClick.onNewIntent(intent)
    }
}
