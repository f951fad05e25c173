/*
 * Relays payment results to collectors of events through a hot shared flow; nothing is replayed,
 * so events emitted while no one collects are lost.
 */
package com.raltelor.raltelor.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AppPaymentHub {
    /**
     * tryEmit returns false and drops the event once eight events are buffered for a slow
     * collector.
     */
    private val _events = MutableSharedFlow<AppPayEvent>(
        replay = 0,
        extraBufferCapacity = 8,
    )
    val events: SharedFlow<AppPayEvent> = _events.asSharedFlow()

    internal fun emitWeChat(errCode: Int, errStr: String?) {
        _events.tryEmit(AppPayEvent.WeChat(errCode, errStr))
    }

    internal fun emitAlipay(rawResult: String) {
        _events.tryEmit(AppPayEvent.Alipay(rawResult))
    }
}
