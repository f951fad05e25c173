/*
 * Loads one merchant and one of its products for a detail screen and keeps a cart summary, all
 * published through a single StateFlow. Construction runs load, which fetches the merchant and
 * then the product, builds the gallery list and, on success, calls refreshCart. Every cart change
 * needs a non-empty session id. When the server accepts a change, the code calls refreshCart, so
 * cart fields are re-read from the server and never edited locally. Each call runs in its own
 * viewModelScope coroutine, and messages for the user stay in snackbarMessage until
 * dismissSnackbar clears them.
 */
package com.raltelor.raltelor.ui.mall

import api.MallProduct
import org.json.JSONArray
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

/**
 * The main image comes first, then gallery entries in order, with blanks and duplicates skipped;
 * for example, imageUrl "a" with gallery ["a","b","b"] gives ["a","b"].
 */
private fun buildGalleryUrls(p: MallProduct): List<String> {
    val out = ArrayList<String>()
    p.imageUrl?.takeIf { it.isNotBlank() }?.let { out.add(it) }
    for (u in parseGalleryJson(p.galleryJson)) {
        if (u.isNotBlank() && u !in out) out.add(u)
    }
    return out
}

/**
 * Null, blank or malformed JSON all give an empty list instead of an error, and blank array
 * entries are dropped.
 */
private fun parseGalleryJson(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            arr.optString(i).takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * 商品详情：店铺与商品信息、购物车数量与清空。
 */
class MallProductDetailViewModel(
    private val merchantId: Long,
    private val productId: Long,
) : ViewModel() {

    /**
     * This is declared above init, so it already exists when load runs during construction.
     */
    private val _state = MutableStateFlow(MallProductDetailUiState())
    val state: StateFlow<MallProductDetailUiState> = _state.asStateFlow()

    init {
        load()
    }

    private val api: MallService get() = MallApiClient.service

    /**
     * An id made only of whitespace counts as no session.
     */
    private fun sessionId(): String? = UserSession.getSessionId()?.trim()?.takeIf { it.isNotEmpty() }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val mResp = api.getMerchant(merchantId)
                val pResp = api.getProduct(merchantId, productId)
                val m = mResp.body()?.merchant
                val p = pResp.body()?.product
                // Both responses are fetched before either is checked. A merchant failure wins
                // over a product failure, and the server's message is preferred over the fixed
                // text. Earlier merchant and product values stay in state.
                if (!mResp.isSuccessful || m == null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = mResp.body()?.message ?: "店铺加载失败",
                        )
                    }
                    return@launch
                }
                if (!pResp.isSuccessful || p == null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = pResp.body()?.message ?: "商品加载失败",
                        )
                    }
                    return@launch
                }
                val gallery = buildGalleryUrls(p)
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        merchant = m,
                        product = p,
                        galleryUrls = gallery,
                    )
                }
                // The cart is read only after both loads succeed; on any failure the cart fields
                // keep their last values.
                refreshCart()
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = e.message ?: "加载失败")
                }
            }
        }
    }

    fun refreshCart() {
        // Without a session, the cart fields are zeroed at once and no request is made.
        val sid = sessionId() ?: run {
            _state.update { it.copy(cartQty = 0, cartTotal = 0, cartItems = emptyList()) }
            return
        }
        viewModelScope.launch {
            try {
                val resp = api.getCart(sid)
                if (resp.isSuccessful) {
                    val items = resp.body()?.items ?: emptyList()
                    // cartQty is this product's line and cartTotal sums all lines; for example,
                    // lines (5, qty 2) and (7, qty 3) with productId 5 give 2 and 5.
                    val line = items.find { it.productId == productId }?.quantity ?: 0
                    val total = items.sumOf { it.quantity }
                    _state.update { it.copy(cartQty = line, cartTotal = total, cartItems = items) }
                } else {
                    // Any failure shows an empty cart instead of old counts.
                    _state.update { it.copy(cartQty = 0, cartTotal = 0, cartItems = emptyList()) }
                }
            } catch (_: Exception) {
                _state.update { it.copy(cartQty = 0, cartTotal = 0, cartItems = emptyList()) }
            }
        }
    }

    fun setCartSheetOpen(open: Boolean) {
        _state.update { it.copy(cartSheetOpen = open) }
        if (open) refreshCart()
    }

    /** 单行数量变更；数量不大于 0 时删除该行 */
    fun setCartLineQty(productId: Long, qty: Int) {
        // The productId parameter shadows the field, so any line can be changed. Without a
        // session, or on any failure, nothing changes and no message is shown.
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                val resp = if (qty <= 0) {
                    api.deleteCartItem(sid, productId)
                } else {
                    api.patchCartItem(sid, productId, CartQtyBody(qty))
                }
                if (resp.isSuccessful) refreshCart()
            } catch (_: Exception) {}
        }
    }

    /**
     * This reads the current snapshot, so it is only as fresh as the last refreshCart; a missing
     * line gives 0.
     */
    fun qtyForProduct(pid: Long): Int =
        _state.value.cartItems.find { it.productId == pid }?.quantity ?: 0

    fun dismissSnackbar() {
        _state.update { it.copy(snackbarMessage = null) }
    }

    fun addToCart() {
        val sid = sessionId()
        if (sid == null) {
            _state.update { it.copy(snackbarMessage = "请先登录后再加购") }
            return
        }
        viewModelScope.launch {
            try {
                val resp = api.addCartItem(sid, AddCartBody(productId = productId, quantity = 1))
                if (resp.isSuccessful) {
                    // refreshCart only launches its own coroutine, so the snackbar is set before
                    // the new cart counts arrive.
                    refreshCart()
                    _state.update { it.copy(snackbarMessage = "已加入购物车") }
                } else {
                    _state.update { it.copy(snackbarMessage = "加购失败 ${resp.code()}") }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbarMessage = e.message ?: "加购失败") }
            }
        }
    }

    fun setCartQty(qty: Int) = setCartLineQty(productId, qty)

    fun clearCart() {
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                val resp = api.clearCart(sid)
                // A rejected clear shows no message; only exceptions set one.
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
