/*
 * Loads the merchants of one community from MallApiClient.service and publishes the loading flag,
 * the error message and the merchant list as a read-only StateFlow. Construction starts the first
 * load. Later calls to load() retry. Each call first sets loading and clears the error, then
 * either replaces the list or sets an error message; an error leaves any earlier list unchanged.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.MallApiClient
import api.MallService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MallMerchantListViewModel(private val communityId: Long) : ViewModel() {

    private val _state = MutableStateFlow(MallMerchantListUiState())
    val state: StateFlow<MallMerchantListUiState> = _state.asStateFlow()

    /**
     * The getter reads MallApiClient.service on every access instead of caching it in this
     * instance.
     */
    private val api: MallService get() = MallApiClient.service

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val resp = api.getMerchantsByCommunity(communityId)
                val body = resp.body()
                when {
                    resp.isSuccessful && body != null -> {
                        // An HTTP success whose body reports success = false is still shown as an
                        // error, using the server message when present.
                        if (!body.success) {
                            _state.update { it.copy(loading = false, error = body.message ?: "加载失败") }
                            return@launch
                        }
                        // A null merchant list from the server becomes an empty list, so the
                        // screen sees "no merchants" rather than null.
                        _state.update { it.copy(loading = false, merchants = body.merchants ?: emptyList()) }
                    }
                    else -> _state.update { it.copy(loading = false, error = body?.message ?: "加载失败 ${resp.code()}") }
                }
            } catch (e: Exception) {
                // Any exception thrown by the call, such as a network failure, ends loading with
                // its message or a fixed fallback text.
                _state.update { it.copy(loading = false, error = e.message ?: "网络错误") }
            }
        }
    }
}
