/*
 * Makes any tap on the modified element drop focus and hide the software keyboard.
 * detectTapGestures keeps suspending and handles each tap. When no keyboard controller is
 * available, only the focus is cleared.
 */
package com.raltelor.raltelor.ui.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.detectTapToDismiss(
    localFocusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    detectTapGestures {
        localFocusManager.clearFocus()
        keyboardController?.hide()
    }
}
