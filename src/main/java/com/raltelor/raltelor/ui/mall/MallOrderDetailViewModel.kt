/*
 * Loads one mall order's detail for the current session and publishes it as a single UI state.
 * Creating the ViewModel calls load(), which checks the session id and then, on the IO dispatcher,
 * fetches the order. For each item with a positive product id it also fetches the product,
 * collecting a cover image URL keyed by product id. The finished state then replaces the old one
 * in a single write.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.MallApiClient
import api.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MallOrderDetailViewModel(
    private val orderId: Long
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(MallOrderDetailUiState())
    val state: StateFlow<MallOrderDetailUiState> = _state.asStateFlow()

    init {
        // Loading starts on construction, so each instance requests its orderId once; callers can
        // invoke load() again to refresh.
        load()
    }

    fun load() {
        // A whitespace-only id such as "  " trims to empty and is treated as no session.
        val sid = UserSession.getSessionId()?.trim()?.takeIf { it.isNotEmpty() }
        if (sid == null) {
            // No request is made in this case, and the state is set synchronously on the caller's
            // thread.
            _state.value = MallOrderDetailUiState(loading = false, error = "请先登录")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception thrown here outside the cover lookups, including network errors, ends
            // up as error. The whole state is replaced on both success and failure.
            val result = runCatching {
                val response = MallApiClient.service.getOrderDetail(sid, orderId)
                // Both the HTTP status and the body's success flag must hold; a successful status
                // with success=false falls to the else branch and fails with the server's message.
                if (response.isSuccessful && response.body()?.success == true) {
                    val body = response.body() ?: throw IllegalStateException("订单详情为空")
                    val detail = body.order ?: throw IllegalStateException("订单不存在")
                    val items = body.items ?: emptyList()
                    // A missing merchant id becomes 0, which skips every cover lookup below.
                    val merchantId = detail.merchantId ?: 0L
                    val coverMap = mutableMapOf<Long, String>()
                    // Product covers are only looked up when the order belongs to a known merchant
                    if (merchantId > 0L) {
                        items.forEach { item ->
                            val productId = item.productId
                            if (productId != null && productId > 0L) {
                                // Each lookup has its own runCatching, so one failing product only
                                // loses its image, not the order. Lookups run one after another,
                                // so an order of 5 items can make 5 extra calls before the state
                                // is published.
                                val url = runCatching {
                                    val pr = MallApiClient.service.getProduct(merchantId, productId)
                                    pr.body()?.takeIf { pr.isSuccessful && it.success == true }?.product?.imageUrl
                                }.getOrNull()
                                if (!url.isNullOrBlank()) {
                                    // If two items share a product id, the later URL overwrites
                                    // the earlier one.
                                    coverMap[productId] = url
                                }
                            }
                        }
                    }
                    MallOrderDetailUiState(
                        loading = false,
                        order = detail,
                        items = items,
                        itemImages = coverMap
                    )
                } else {
                    // The generic message is used when the body or its message is null.
                    throw IllegalStateException(response.body()?.message ?: "订单详情加载失败")
                }
            }
            result.onSuccess { _state.value = it }
            result.onFailure { err ->
                _state.value = MallOrderDetailUiState(
                    loading = false,
                    error = err.message ?: "订单详情加载失败"
                )
            }
        }
    }
}
