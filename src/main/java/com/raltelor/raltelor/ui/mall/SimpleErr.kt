package com.raltelor.raltelor.ui.mall

/**
 * Holds an optional error message and is visible only within this file.
 */
private data class SimpleErr(val message: String? = null)
