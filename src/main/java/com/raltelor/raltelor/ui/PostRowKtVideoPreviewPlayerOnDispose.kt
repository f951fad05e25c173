package com.raltelor.raltelor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PostRowKtVideoPreviewPlayerOnDispose(
    private val player: ExoPlayer?,
    private val listener: PostRowKtVideoPreviewPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release; a null player skips both calls.
        player?.removeListener(listener)
        player?.release()
    }
}
