package com.raltelor.raltelor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PostDetailActivityKtDetailVideoPreviewPlayerOnDispose(
    private val player: ExoPlayer?,
    private val listener: PostDetailActivityKtDetailVideoPreviewPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release; a null player makes both calls no-ops.
        player?.removeListener(listener)
        player?.release()
    }
}
