/*
 * Runs checkout for one merchant. reload fetches the merchant, cart and saved addresses into a
 * single MallCheckoutUiState flow. submitPay checks that state, then creates an order and pays for
 * it. Both methods stop with a message when there is no non-blank session ID. Every result the UI
 * sees (loading, error, snackbar text, submitting flag, finished order id) is written to _state
 * through update and copy. submitPay reads whatever reload last loaded, so its checks depend on
 * reload having run first.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.CheckoutRequest
import api.MallApiClient
import api.PayRequest
import api.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MallCheckoutViewModel(
    private val merchantId: Long,
) : ViewModel() {

    /**
     * A getter, so MallApiClient.service is read again on every access instead of being captured
     * once.
     */
    private val api get() = MallApiClient.service
    private val _state = MutableStateFlow(MallCheckoutUiState())
    val state: StateFlow<MallCheckoutUiState> = _state.asStateFlow()

    /**
     * A missing, empty or whitespace-only session ID all count as logged out.
     */
    private fun sessionId(): String? = UserSession.getSessionId()?.trim()?.takeIf { it.isNotEmpty() }

    fun reload() {
        val sid = sessionId()
        if (sid == null) {
            // Replaces the whole state, so merchant, cart and addresses from an earlier load are
            // cleared.
            _state.value = MallCheckoutUiState(loading = false, error = "请先登录")
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val m = api.getMerchant(merchantId).body()?.merchant
                val cartResp = api.getCart(sid)
                // A non-2xx cart or address response becomes an empty list instead of an error.
                // Only thrown exceptions reach the catch block.
                val cartItems = if (cartResp.isSuccessful) cartResp.body()?.items.orEmpty() else emptyList()
                val addrResp = api.getAddresses(sid)
                val addrList = if (addrResp.isSuccessful) addrResp.body()?.addresses.orEmpty() else emptyList()
                // Example: with addresses 5 (isDefault 0) and 7 (isDefault 1), 7 is chosen. If
                // none is default, 5 is chosen. An empty list gives null.
                val defaultId = addrList.firstOrNull { it.isDefault == 1 }?.id
                    ?: addrList.firstOrNull()?.id
                // Every reload overwrites selectedAddressId, so an address picked by the user
                // before the reload is replaced.
                _state.update {
                    it.copy(
                        loading = false,
                        merchant = m,
                        cartItems = cartItems,
                        addresses = addrList,
                        selectedAddressId = defaultId,
                        error = null,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    /**
     * The id is not checked against the loaded address list.
     */
    fun selectAddress(id: Long) {
        _state.update { it.copy(selectedAddressId = id) }
    }

    /**
     * The manual phone and address are sent only when the loaded address list is empty.
     */
    fun setManualPhone(v: String) = _state.update { it.copy(manualPhone = v) }
    fun setManualAddress(v: String) = _state.update { it.copy(manualAddress = v) }

    fun dismissSnackbar() = _state.update { it.copy(snackbar = null) }

    fun clearFinishedOrder() = _state.update { it.copy(finishedOrderId = null) }

    fun submitPay() {
        val sid = sessionId()
        if (sid == null) {
            _state.update { it.copy(snackbar = "请先登录") }
            return
        }
        // A snapshot of the state. The coroutine below uses it, so edits made after this line do
        // not affect this submission.
        val cur = _state.value
        if (cur.hasOtherMerchant(merchantId)) {
            _state.update { it.copy(snackbar = "购物车含其他店铺商品，请返回店铺页处理") }
            return
        }
        if (cur.linesThisStore(merchantId).isEmpty()) {
            _state.update { it.copy(snackbar = "购物车为空") }
            return
        }
        // With no merchant loaded, for example when getMerchant returned no body, there is no
        // minimum.
        val min = cur.merchant?.minOrderAmount ?: 0.0
        // Small tolerance for floating-point rounding of the subtotal.
        if (cur.subtotal(merchantId) + 1e-4 < min) {
            _state.update { it.copy(snackbar = "未满起送价") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(paySubmitting = true) }
            try {
                val checkoutBody: CheckoutRequest
                if (cur.addresses.isNotEmpty()) {
                    // If nothing was selected, the first address is used.
                    val aid = cur.selectedAddressId ?: cur.addresses.firstOrNull()?.id
                    if (aid == null || aid <= 0L) {
                        _state.update { it.copy(paySubmitting = false, snackbar = "请选择收货地址") }
                        return@launch
                    }
                    checkoutBody = CheckoutRequest(addressId = aid)
                } else {
                    val phone = cur.manualPhone.trim()
                    val addr = cur.manualAddress.trim()
                    if (phone.isEmpty() || addr.isEmpty()) {
                        _state.update {
                            it.copy(
                                paySubmitting = false,
                                snackbar = "请填写手机号与收货地址，或到「地址」添加",
                            )
                        }
                        return@launch
                    }
                    checkoutBody = CheckoutRequest(contactPhone = phone, addressText = addr)
                }
                // The order is created first, and its id is then paid. If the payment fails, the
                // created order remains but finishedOrderId stays null.
                val checkoutResp = api.checkout(sid, checkoutBody)
                val orderResp = checkoutResp.body()
                val orderId = orderResp?.order?.id
                if (!checkoutResp.isSuccessful || orderId == null) {
                    _state.update {
                        it.copy(
                            paySubmitting = false,
                            snackbar = orderResp?.message ?: "下单失败 ${checkoutResp.code()}",
                        )
                    }
                    return@launch
                }
                val payResp = api.payOrder(sid, orderId, PayRequest())
                val payBody = payResp.body()
                // Payment succeeds only when the response is 2xx and success is exactly true. A
                // missing body counts as failure.
                if (!payResp.isSuccessful || payBody?.success != true) {
                    _state.update {
                        it.copy(
                            paySubmitting = false,
                            snackbar = payBody?.message ?: "支付失败 ${payResp.code()}",
                        )
                    }
                    return@launch
                }
                _state.update {
                    it.copy(
                        paySubmitting = false,
                        finishedOrderId = orderId,
                    )
                }
            } catch (e: Exception) {
                // Network or parsing exceptions from either call also clear paySubmitting, so the
                // submitting flag cannot stay set.
                _state.update { it.copy(paySubmitting = false, snackbar = e.message ?: "提交失败") }
            }
        }
    }
}
