/*
 * Wraps a Boolean flow so each collector receives only the false values the upstream emits, and
 * drops every true value.
 */
package com.raltelor.raltelor.ui.profile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WheelColumnFilter(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WheelColumnFilterCollector(collector))
    }
}
