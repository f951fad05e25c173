// Stand-in for Umeng's UMConfigure (com.umeng.commonsdk, not served by any registry): the static
// methods PushCoordinator calls by reflection, so push setup runs in local builds and tests. Not
// Umeng: both do nothing.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {}

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {}
}
