package com.raltelor.raltelor.ui.profile

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// After a short delay, reports the item nearest the centre as the new selection if it changed.
internal class WheelColumnCollector(
  private val listState: LazyListState,
  private val lastIndex: Int,
  private val selectedIndex: Int,
  private val onSelectedIndexChange: (Int) -> Unit
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    // Gives the list a moment to settle before reading its layout.
    delay(20L)
    val center = centerItemIndex(listState.layoutInfo) ?: return
    val target = center.coerceIn(0, lastIndex)
    // Both sides are clamped, so indexes that are equal after clamping trigger no callback.
    if (target != selectedIndex.coerceIn(0, lastIndex)) {
      onSelectedIndexChange(target)
    }
  }
}
