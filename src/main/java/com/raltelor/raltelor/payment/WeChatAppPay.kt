/*
 * Starts a WeChat app payment: one IWXAPI client is created on first use and registered with the
 * app id from resources, then pay copies the given parameters into a PayReq and sends it to the
 * WeChat app.
 */
package com.raltelor.raltelor.payment

import android.app.Activity
import android.content.Context
import com.raltelor.raltelor.R
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatAppPay {
    /**
     * Volatile so the unlocked first read in wxApi sees a fully built client.
     */
    @Volatile
    private var api: IWXAPI? = null

    fun wxApi(context: Context): IWXAPI {
        val appId = context.getString(R.string.wechat_app_id)
        // Double-checked locking: only the first caller creates and registers the client, and
        // later calls reuse it whatever context they pass.
        return api ?: synchronized(this) {
            // The application context keeps the cached client from holding the caller's activity.
            api ?: WXAPIFactory.createWXAPI(context.applicationContext, appId, true).also {
                it.registerApp(appId)
                api = it
            }
        }
    }

    fun pay(activity: Activity, params: WeChatPayParams): Boolean {
        val api = wxApi(activity)
        // Returns false without sending anything when WeChat is not installed.
        if (!api.isWXAppInstalled) return false
        val req = PayReq()
        req.appId = params.appId
        req.partnerId = params.partnerId
        req.prepayId = params.prepayId
        req.packageValue = params.packageValue
        req.nonceStr = params.nonceStr
        req.timeStamp = params.timeStamp
        req.sign = params.sign
        return api.sendReq(req)
    }
}
