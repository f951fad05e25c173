/*
 * Keeps the mall address list for the UI as one state flow and loads it from the mall service
 * using the current session id. Loading starts when the view model is created. Delete, set-default
 * and create each call the service and report the outcome through the snackbar field. On success
 * they re-fetch silently, so the list is not covered by a full-screen loader. Failed responses
 * become text through parseErrorMessage, which prefers a message field parsed from the error body.
 */
package com.raltelor.raltelor.ui.mall

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.CreateAddressBody
import api.MallApiClient
import api.MallService
import api.PatchAddressDefaultBody
import api.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.google.gson.Gson
import retrofit2.Response

class MallAddressesViewModel : ViewModel() {

    private val _state = MutableStateFlow(MallAddressesUiState())
    val state: StateFlow<MallAddressesUiState> = _state.asStateFlow()

    private val api: MallService
        get() = MallApiClient.service

    init {
        refresh()
    }

    /**
     * Returns null when there is no session or the id is only whitespace, so "  " counts as logged
     * out. Every request sends this trimmed id.
     */
    private fun sessionId(): String? = UserSession.getSessionId()?.trim()?.takeIf { it.isNotEmpty() }

    fun dismissSnackbar() {
        _state.update { it.copy(snackbar = null) }
    }

    /** @param fullScreenLoading false：保存等操作后静默刷新，不整页遮罩 */
    fun refresh(fullScreenLoading: Boolean = true) {
        viewModelScope.launch {
            val sid = sessionId()
            // With no session the list is cleared and didInitialLoad is set to true, so the screen
            // shows an empty, finished state instead of an error or a spinner.
            if (sid == null) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        addresses = emptyList(),
                        errorMessage = null,
                        didInitialLoad = true,
                    )
                }
                return@launch
            }
            // Silent refreshes leave isLoading, errorMessage and didInitialLoad as they were. Only
            // a full-screen load clears the error and resets didInitialLoad to false.
            if (fullScreenLoading) {
                _state.update { it.copy(isLoading = true, errorMessage = null, didInitialLoad = false) }
            }
            try {
                val res = api.getAddresses(sid)
                if (res.isSuccessful) {
                    // A missing body or a missing addresses list both yield an empty list.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            addresses = res.body()?.addresses.orEmpty(),
                            errorMessage = null,
                        )
                    }
                } else {
                    // On an HTTP error the previously loaded addresses are kept and only the error
                    // message changes.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = parseErrorMessage(res),
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the call also keep the old list. The exception text is shown, or
                // a fixed fallback when it has none.
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "加载失败",
                    )
                }
            }
        }
    }

    fun deleteAddress(id: Long) {
        // Without a session, delete silently does nothing and shows no snackbar, unlike
        // createAddress.
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                val res = api.deleteAddress(sid, id)
                if (res.isSuccessful) {
                    _state.update { it.copy(snackbar = "已删除") }
                    // The snackbar is set before refresh runs, and refresh's state copies never
                    // touch it, so the message stays visible after the list reloads.
                    refresh(fullScreenLoading = false)
                } else {
                    _state.update { it.copy(snackbar = parseErrorMessage(res)) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: "删除失败") }
            }
        }
    }

    fun setDefaultAddress(id: Long) {
        val sid = sessionId() ?: return
        viewModelScope.launch {
            try {
                // The body is built with its default values, so the id in the path is the only
                // thing that picks the address.
                val res = api.patchAddress(sid, id, PatchAddressDefaultBody())
                if (res.isSuccessful) {
                    _state.update { it.copy(snackbar = "已设为默认") }
                    refresh(fullScreenLoading = false)
                } else {
                    _state.update { it.copy(snackbar = parseErrorMessage(res)) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: "操作失败") }
            }
        }
    }

    fun createAddress(
        phone: String,
        detail: String,
        name: String?,
        province: String?,
        city: String?,
        district: String?,
        tag: String?,
        asDefault: Boolean,
    ) {
        val sid = sessionId() ?: run {
            _state.update { it.copy(snackbar = "请先登录") }
            return
        }
        val ph = phone.trim()
        val dt = detail.trim()
        // Checks run before launching, so blank required fields never reach the service. For
        // example, a phone of "  " trims to empty and is rejected.
        if (ph.isEmpty() || dt.isEmpty()) {
            _state.update { it.copy(snackbar = "请填写手机号和详细地址") }
            return
        }
        viewModelScope.launch {
            try {
                // Optional fields that are blank after trimming are sent as null, so a city of " "
                // goes out as null.
                val body =
                    CreateAddressBody(
                        contactPhone = ph,
                        detailAddress = dt,
                        contactName = name?.trim()?.takeIf { it.isNotEmpty() },
                        province = province?.trim()?.takeIf { it.isNotEmpty() },
                        city = city?.trim()?.takeIf { it.isNotEmpty() },
                        district = district?.trim()?.takeIf { it.isNotEmpty() },
                        tag = tag?.trim()?.takeIf { it.isNotEmpty() },
                        isDefault = asDefault,
                    )
                val res = api.createAddress(sid, body)
                // A 2xx reply still counts as a failure unless the body's success flag is true.
                if (res.isSuccessful && res.body()?.success == true) {
                    // Incrementing formVersion gives observers a new value after each successful
                    // save.
                    _state.update {
                        it.copy(
                            snackbar = "已保存",
                            formVersion = it.formVersion + 1,
                        )
                    }
                    refresh(fullScreenLoading = false)
                } else {
                    val msg =
                        when {
                            // For a 2xx reply with success not true, the server's message is
                            // shown, or a fixed fallback when that message is null.
                            res.isSuccessful -> res.body()?.message ?: "保存失败"
                            else -> parseErrorMessage(res)
                        }
                    _state.update { it.copy(snackbar = msg) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: "保存失败") }
            }
        }
    }
}

private fun parseErrorMessage(resp: Response<*>): String{
    // OkHttp's error body can be read only once, so it is read here a single time and reused
    // below.
    val raw = resp.errorBody()?.string()?.trim().orEmpty()
    // An empty error body gives a generic message that includes the HTTP status, for example "…
    // 404".
    if (raw.isEmpty()) return "请求失败 ${resp.code()}"
    return try {
        // If the parsed message is null, or the text is not valid JSON, the raw body text is
        // returned unchanged.
        Gson().fromJson(raw, SimpleErr::class.java).message ?: raw
    } catch (e: Exception) {
        raw
    }
}
