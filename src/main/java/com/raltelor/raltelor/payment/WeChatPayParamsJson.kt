/*
 * Builds WeChat pay parameters from a JSON object, accepting lowercase or camelCase keys and
 * returning null when required fields are missing.
 */
package com.raltelor.raltelor.payment

import org.json.JSONObject

fun JSONObject.toWeChatPayParamsOrNull(): WeChatPayParams? {
    // optString yields an empty string for a missing key, so ifEmpty falls back to the camelCase
    // key; for example, {"appId":"x"} gives "x".
    val appId = optString("appid").ifEmpty { optString("appId") }
    val partnerId = optString("partnerid").ifEmpty { optString("partnerId") }
    val prepayId = optString("prepayid").ifEmpty { optString("prepayId") }
    val packageValue = optString("package").ifEmpty { optString("packageValue") }
    val nonceStr = optString("noncestr").ifEmpty { optString("nonceStr") }
    val timeStamp = optString("timestamp").ifEmpty { optString("timeStamp") }
    val sign = optString("sign")
    // Only appId, prepayId and sign are required, while partnerId, nonceStr and timeStamp may stay
    // empty.
    if (appId.isEmpty() || prepayId.isEmpty() || sign.isEmpty()) return null
    return WeChatPayParams(
        appId = appId,
        partnerId = partnerId,
        prepayId = prepayId,
        packageValue = packageValue.ifEmpty { "Sign=WXPay" },
        nonceStr = nonceStr,
        timeStamp = timeStamp,
        sign = sign,
    )
}
