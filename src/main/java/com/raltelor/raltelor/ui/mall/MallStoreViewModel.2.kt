package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.AddCartBody
import api.CartQtyBody
import api.MallApiClient
import api.MallService
import api.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MallStoreViewModel(
    private val merchantId: Long,
    highlightPid: Long?,
) : ViewModel() {

    private val _state = MutableStateFlow(
        MallStoreUiState(
            pendingScrollToProductId = highlightPid,
        ),
    )
    val state: StateFlow<MallStoreUiState> = _state.asStateFlow()

    private val api: MallService get() = MallApiClient.service

    init {
        loadStore()
    }

    /**
     * A blank or whitespace-only session id counts as logged out.
     */
    private fun sessionId(): String? =
        UserSession.sessionId?.trim()?.takeIf { it.isNotEmpty() }

    fun dismissSnackbar() {
        _state.update { it.copy(snackbarMessage = null) }
    }

    fun selectCategory(key: String) {
        _state.update { it.copy(selectedCategoryName = key) }
    }

    fun setCartSheetOpen(open: Boolean) {
        _state.update { it.copy(cartSheetExpanded = open) }
    }

    fun loadStore() {
        viewModelScope.launch {
            _state.update {
                it.copy(loading = true, error = null)
            }
            try {
                // The three requests run one after another, and an exception from any of them
                // aborts the whole load into the catch below.
                val mResp = api.getMerchant(merchantId)
                val pResp = api.getProducts(merchantId)
                val cResp = api.getCategories()
                if (!mResp.isSuccessful) {
                    _state.update {
                        it.copy(loading = false, error = "店铺加载失败 ${mResp.code()}")
                    }
                    return@launch
                }
                val mBody = mResp.body()
                val merchant = mBody?.merchant
                // A null success flag counts as failure too, not only false.
                if (merchant == null || mBody.success != true) {
                    _state.update { it.copy(loading = false, error = mBody?.message ?: "店铺不存在") }
                    return@launch
                }
                // Failed or empty product and category responses are not errors; the store still
                // shows, just with empty lists. Only the merchant response can fail the load.
                val products = pResp.body()?.products ?: emptyList()
                val categories = cResp.body()?.categories ?: emptyList()
                val (starters, perCat) = buildCatalog(products, categories)
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        merchant = merchant,
                        allCategories = categories,
                        starterCommons = starters,
                        byCategoryName = perCat,
                    )
                }
                // Both refreshes launch their own coroutines and are not awaited, so loading is
                // already false before the cart or address arrive. They run only after a
                // successful store load.
                refreshCart()
                refreshAddressShortcut()
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    fun refreshAddressShortcut() {
        viewModelScope.launch {
            val sid = sessionId()
            if (sid == null) {
                _state.update { it.copy(headerAddressSubtitle = null) }
                return@launch
            }
            try {
                val resp = api.getAddresses(sid)
                val list = if (resp.isSuccessful) {
                    resp.body()?.addresses ?: emptyList()
                } else emptyList()
                // The default address (isDefault == 1) wins, otherwise the first one. An empty
                // list passes null on.
                val chosen = list.firstOrNull { it.isDefault == 1 } ?: list.firstOrNull()
                _state.update { it.copy(headerAddressSubtitle = compactDoorplate(chosen)) }
            } catch (_: Exception) {
                _state.update { it.copy(headerAddressSubtitle = null) }
            }
        }
    }

    fun refreshCart() {
        viewModelScope.launch {
            val sid = sessionId()
            if (sid == null) {
                _state.update {
                    it.copy(
                        cartItems = emptyList(),
                    )
                }
                return@launch
            }
            try {
                val resp = api.getCart(sid)
                val body = resp.body()
                // On any failure the cart is emptied rather than keeping earlier items.
                if (!resp.isSuccessful || body == null) {
                    _state.update { it.copy(cartItems = emptyList()) }
                    return@launch
                }
                val items = body.items ?: emptyList()
                _state.update { it.copy(cartItems = items) }
            } catch (_: Exception) {
                _state.update { it.copy(cartItems = emptyList()) }
            }
        }
    }

    fun addToCart(productId: Long) {
        val sid = sessionId() ?: run {
            _state.update { it.copy(snackbarMessage = "请先登录后再加购") }
            return
        }
        viewModelScope.launch {
            try {
                val resp = api.addCartItem(sid, AddCartBody(productId = productId, quantity = 1))
                if (resp.isSuccessful) {
                    refreshCart()
                    // The message is set right away; refreshCart has only been launched, so the
                    // cart may not be updated yet.
                    _state.update { it.copy(snackbarMessage = "已加入购物车") }
                } else {
                    _state.update { it.copy(snackbarMessage = "加购失败 ${resp.code()}") }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbarMessage = e.message ?: "加购失败") }
            }
        }
    }

    fun setCartQty(productId: Long, qty: Int) {
        // Without a session this silently does nothing, unlike addToCart, which shows a login
        // message.
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                // A quantity of zero or below removes the item instead of patching it, e.g.
                // decrementing from 1 to 0 deletes it.
                val resp = if (qty <= 0) {
                    api.deleteCartItem(sid, productId)
                } else {
                    api.patchCartItem(sid, productId, CartQtyBody(qty))
                }
                if (resp.isSuccessful) {
                    refreshCart()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun clearCart() {
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                val resp = api.clearCart(sid)
                if (resp.isSuccessful) {
                    refreshCart()
                    _state.update { it.copy(snackbarMessage = "已清空购物车") }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbarMessage = e.message ?: "清空失败") }
            }
        }
    }
}
