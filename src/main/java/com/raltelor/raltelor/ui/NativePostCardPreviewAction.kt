/*
 * Click action that writes its fixed index into the shared preview state; index 2 sets it to 2.
 */
package com.raltelor.raltelor.ui

import androidx.compose.runtime.MutableIntState

internal class NativePostCardPreviewAction(
    private val index: Int,
    private val previewMediaIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        previewMediaIndex.intValue = index
    }
}
