/*
 * Exposes one Capacitor method, syncSession, which copies the web layer's session id and user id
 * into the app_prefs shared preferences and then resolves the call.
 */
package com.raltelor.raltelor

import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeChat")
class NativeChatPlugin : Plugin() {
    
    @PluginMethod
    fun syncSession(call: PluginCall) {
        val sessionId = call.getString("sessionId") ?: ""
        // userId is accepted as a string or an int, and an int such as 42 is stored as "42"; if
        // both are absent, "0" is stored.
        val userId = call.getString("userId") ?: call.getInt("userId")?.toString() ?: "0"
        
        val context = bridge.context
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("session_id", sessionId)
            putString("user_id", userId)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the call resolves before the disk write ends.
            apply()
        }
        
        call.resolve()
    }
}
