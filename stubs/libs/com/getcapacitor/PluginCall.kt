// Stand-in for Capacitor's PluginCall (com.getcapacitor, not served by any registry): a call from
// the web page with its JSON arguments, and its answer. Not Capacitor itself.
package com.getcapacitor

import org.json.JSONObject

class PluginCall(private val data: JSONObject) {
    /** Set once the plugin answers the call. */
    var resolved = false
        private set

    /** The argument as a string, or null when it is missing or not a string. */
    fun getString(key: String): String? = data.opt(key) as? String

    /** The argument as an Int, or null when it is missing or not a number. */
    fun getInt(key: String): Int? = (data.opt(key) as? Number)?.toInt()

    fun resolve() {
        resolved = true
    }
}
