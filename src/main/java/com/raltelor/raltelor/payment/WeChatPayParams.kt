package com.raltelor.raltelor.payment

/**
 * 微信支付参数（appid / partnerid / prepayid / package / noncestr / timestamp / sign）。
 */
data class WeChatPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
