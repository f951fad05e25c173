/*
 * Used by WheelColumnFilter. A true emission returns at once without reaching the wrapped
 * collector, while a false one suspends until the downstream emit finishes.
 */
package com.raltelor.raltelor.ui.profile

import kotlinx.coroutines.flow.FlowCollector

// Forwards only false values downstream
class WheelColumnFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            downstream.emit(value)
        }
    }
}
