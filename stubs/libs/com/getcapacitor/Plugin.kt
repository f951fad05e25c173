// Stand-in for Capacitor's Plugin (com.getcapacitor, not served by any registry): the members that
// NativeChatPlugin calls, so the app compiles and a host can run the plugin. Not Capacitor itself.
package com.getcapacitor

import android.content.Context

/** The host's bridge: hands the plugin the app's context. */
class Bridge(val context: Context)

/** Base class of a plugin; the host sets [bridge] before calling plugin methods. */
open class Plugin {
    lateinit var bridge: Bridge
}
