/*
 * Receives WeChat SDK callbacks for payment results. Both onCreate and onNewIntent pass the intent
 * that started the activity to an IWXAPI built from the app id resource, and the SDK then calls
 * onResp. Only pay responses are forwarded to AppPaymentHub with their error code and message.
 */
package com.raltelor.raltelor.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.raltelor.raltelor.R
import com.raltelor.raltelor.payment.AppPaymentHub
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the new one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // A null response or one of another type is ignored, but the activity still finishes.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            AppPaymentHub.emitWeChat(resp.errCode, resp.errStr)
        }
        finish()
    }
}
