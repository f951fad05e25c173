package com.raltelor.raltelor.ui.mall

/**
 * Holds an optional error message.
 */
internal data class SimpleErr(val message: String? = null)
