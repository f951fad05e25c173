/*
 * Receives a push tap, routes the user and then closes itself. It parses the intent into an
 * interaction event and triggers a data refresh. A logged-out user has the raw payload stashed and
 * is sent to the main screen's mine tab. A logged-in user goes to the event's target, or to the
 * interaction center when there is no event. Both paths call finish(), so this screen does not
 * remain open.
 */
package com.raltelor.raltelor.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import api.UserSession
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.util.InteractionNavigator
import com.raltelor.raltelor.util.PushCoordinator

class PushRouteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parsed before the login check but used only on the logged-in path.
        val event = PushCoordinator.parseInteraction(intent)

        // 推送已经把 app 起来，尽早拉一次数据
        InteractionManager.getInstance(this).handlePushRefresh()

        if (!UserSession.isLoggedIn()) {
            // 未登录：把当前 custom 原样暂存
            val custom = intent.getStringExtra("custom")
            // Only a present "custom" extra is saved; without it nothing is kept for after login.
            if (custom != null) {
                PushCoordinator.savePendingInteraction(this, custom)
            }

            // 回主页并打开“我的”Tab
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP closes any activities above an existing MainActivity in the task
                    // instead of stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("open_tab", "mine")
                }
            )
            finish()
            // finish() does not end onCreate, so without this return the logged-in navigation
            // would also run.
            return
        }

        // 已登录：直接跳转
        if (event != null) {
            InteractionNavigator.openInteractionTarget(this, event, true)
        } else {
            InteractionNavigator.openInteractionCenter(this, true)
        }
        finish()
    }
}
