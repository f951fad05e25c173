// Stand-in for Umeng's register callback (com.umeng.message, not served by any registry), as
// PushCoordinator implements it by reflection. Not Umeng.
package com.umeng.message

interface IUmengRegisterCallback {
    fun onSuccess(deviceToken: String)
    fun onFailure(errCode: String, errDesc: String)
}
