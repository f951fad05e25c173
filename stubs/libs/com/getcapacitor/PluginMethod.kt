// Stand-in for Capacitor's annotations (not served by any registry); they only mark the plugin's members.
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
