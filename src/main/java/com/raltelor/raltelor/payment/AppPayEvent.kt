/*
 * Payment outcomes: a WeChat error code with optional message, or Alipay's raw result string.
 */
package com.raltelor.raltelor.payment

sealed class AppPayEvent {
    data class WeChat(val errCode: Int, val errStr: String?) : AppPayEvent()

    data class Alipay(val rawResult: String) : AppPayEvent()
}
