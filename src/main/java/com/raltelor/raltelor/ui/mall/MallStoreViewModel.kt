/*
 * Loads a store's merchant, products and categories, groups the products into ordered category
 * sections, and keeps the signed-in user's cart and address summary in a single state flow.
 * loadStore runs on creation, and after a successful load it starts refreshCart and
 * refreshAddressShortcut. Each successful cart change calls refreshCart again instead of editing
 * the list locally. Every request needs the session id from UserSession. Without one, the cart is
 * emptied and the address subtitle cleared.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress
import api.MallCategory
import api.MallProduct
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
 * Keys are the integer part of the id as text, and null ids or ids below 1 go to "other". For
 * example, 3.0 gives "3" and 0.0 gives "other".
 */
private fun toCategoryKey(categoryId: Double?): String {
    if (categoryId == null) return "other"
    val n = categoryId.toInt()
    return if (n < 1) "other" else n.toString()
}

private fun buildCatalogKey(p: MallProduct): String = toCategoryKey(p.categoryId)

internal fun buildCatalog(
    products: List<MallProduct>,
    categories: List<MallCategory>,
): Pair<List<String>, Map<String, List<MallProduct>>> {
    val byId = categories.associateBy { it.id }
    val raw = products.groupBy { buildCatalogKey(it) }
    val nonEmpty = raw.keys.filter { (raw[it]?.isNotEmpty() == true) }
    // "other" always sorts last. Other keys are ordered by their category's sortOrder, with
    // unknown ids treated as 999, and then by numeric key. For example, "5" with sortOrder 1 comes
    // before "2" with sortOrder 3.
    fun cmp(a: String, b: String): Int {
        if (a == "other") return 1
        if (b == "other") return -1
        val oa = byId[a.toIntOrNull() ?: 0]?.sortOrder ?: 999
        val ob = byId[b.toIntOrNull() ?: 0]?.sortOrder ?: 999
        if (oa != ob) return oa.compareTo(ob)
        return (a.toIntOrNull() ?: 0).compareTo(b.toIntOrNull() ?: 0)
    }
    val sorted = nonEmpty.sortedWith(Comparator { a, b -> cmp(a, b) })
    // The map keeps its grouping order, so callers walk the sorted key list to display sections in
    // order.
    return sorted to raw
}

fun categoryLabel(key: String, categories: List<MallCategory>): String {
    if (key == "other") return "未分类"
    val cat = categories.associateBy { it.id }[key.toIntOrNull() ?: -1]
    return cat?.name ?: ("分类$key")
}

/** 门牌短摘要：优先详细地址，否则完整地址，超过 7 个字符截断。 */
internal fun compactDoorplate(addr: MallAddress?): String? {
    val raw =
        addr?.detailAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: addr?.fullAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
    // A ten-character address becomes its first seven characters followed by "...".
    return if (raw.length <= 7) raw else raw.take(7) + "..."
}

class MallStoreViewModel(
    private val merchantId: Long,
    highlightPid: Long?,
) : ViewModel() {

    /**
     * The highlight id is set only here. No method in this class changes it afterwards.
     */
    private val _state = MutableStateFlow(
        MallStoreUiState(
            highlightProductId = highlightPid,
        ),
    )
    val state: StateFlow<MallStoreUiState> = _state.asStateFlow()

    private val api: MallService get() = MallApiClient.service

    init {
        loadStore()
    }

    /**
     * A blank or whitespace-only id is treated the same as having no session.
     */
    private fun sessionId(): String? =
        UserSession.getSessionId()?.trim()?.takeIf { it.isNotEmpty() }

    fun dismissSnackbar() {
        _state.update { it.copy(snackbarMessage = null) }
    }

    fun selectCategory(key: String) {
        _state.update { it.copy(activeCategoryKey = key) }
    }

    fun setCartSheetOpen(open: Boolean) {
        _state.update { it.copy(cartSheetOpen = open) }
    }

    /**
     * Loading is set and any old error is cleared first, so a retry shows progress. The three
     * requests run one after another. Only the merchant response is checked, and failed product or
     * category responses simply yield empty lists.
     */
    fun loadStore() {
        viewModelScope.launch {
            _state.update {
                it.copy(loading = true, error = null)
            }
            try {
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
                // A missing merchant, or a success flag that is not true, stops the load with the
                // server message or a not-found text.
                if (merchant == null || mBody.success != true) {
                    _state.update { it.copy(loading = false, error = mBody?.message ?: "店铺不存在") }
                    return@launch
                }
                val products = pResp.body()?.products ?: emptyList()
                val categories = cResp.body()?.categories ?: emptyList()
                val (sortedKeys, perCat) = buildCatalog(products, categories)
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        merchant = merchant,
                        categories = categories,
                        sortedCategoryKeys = sortedKeys,
                        groups = perCat,
                    )
                }
                // Both calls launch their own coroutines. They run after the catalog is published,
                // and their failures are handled inside them, not by this catch.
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
                // Prefers the address flagged isDefault == 1, otherwise the first one. An empty
                // list gives null, which clears the subtitle.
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
                // A failed response, a missing body, or an exception all clear the cart, so no
                // stale lines are kept.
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
        // Without a session, only a sign-in prompt is shown and no request is sent.
        val sid = sessionId() ?: run {
            _state.update { it.copy(snackbarMessage = "请先登录后再加购") }
            return
        }
        viewModelScope.launch {
            try {
                // Each call adds one unit. Larger quantities go through setCartQty.
                val resp = api.addCartItem(sid, AddCartBody(productId = productId, quantity = 1))
                if (resp.isSuccessful) {
                    // refreshCart launches separately, so the success message can appear before
                    // the cart list updates.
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

    fun setCartQty(productId: Long, qty: Int) {
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                // Zero or negative quantities delete the line instead of patching it. Failed or
                // throwing requests leave the state unchanged.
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
