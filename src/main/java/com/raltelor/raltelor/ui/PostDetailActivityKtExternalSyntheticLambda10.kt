package com.raltelor.raltelor.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds everything buildPostDetailList needs, so it can be passed as a one-argument list builder.
 */
class PostDetailActivityKtExternalSyntheticLambda10(
    val state: State<*>,
    val context: Context,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val viewModel: PostDetailViewModel,
    val itemSet: Set<*>,
    val fourthState: MutableState<*>
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Any argument other than a LazyListScope throws ClassCastException.
        return buildPostDetailList(
            this.state,
            this.context,
            this.firstState,
            this.secondState,
            this.thirdState,
            this.viewModel,
            this.itemSet,
            this.fourthState,
            obj as LazyListScope
        )
    }
}
