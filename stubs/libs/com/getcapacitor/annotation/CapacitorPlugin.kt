// Stand-in for Capacitor's annotations (not served by any registry); they only mark the plugin's members.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
