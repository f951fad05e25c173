/*
 * Immutable snapshot of the address screen; its defaults describe a first load in progress, with
 * no addresses, error or snackbar.
 */
package com.raltelor.raltelor.ui.mall

import api.MallAddress

data class MallAddressesUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val didInitialLoad: Boolean = false,
    val addresses: List<MallAddress> = emptyList(),
    val needLogin: Boolean = false,
    val snackbar: String? = null,
    val formVersion: Int = 0
)
