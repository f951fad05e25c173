// Stand-in for Umeng's PushAgent (com.umeng.message, not served by any registry): getInstance and
// register, as PushCoordinator calls them by reflection. Not Umeng: register makes a random device
// token (kept for the app's lifetime) and hands it to the callback on the main thread.
package com.umeng.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class PushAgent private constructor() {
    private val deviceToken = "standin-" + UUID.randomUUID().toString().replace("-", "")

    fun register(callback: IUmengRegisterCallback) {
        Handler(Looper.getMainLooper()).post { callback.onSuccess(deviceToken) }
    }

    companion object {
        private val instance = PushAgent()

        @JvmStatic
        fun getInstance(context: Context): PushAgent = instance
    }
}
