package com.raltelor.raltelor.ui.mall

import api.MallAddress

/**
 * Defaults give the first-load state: loading, no error, no addresses.
 */
data class MallAddressesUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val addresses: List<MallAddress> = emptyList(),
    val needLogin: Boolean = false,
    val snackbar: String? = null,
    val formVersion: Int = 0
)
