/*
 * Cleanup run when the row preview's disposable effect leaves composition; it detaches the
 * listener and then frees the player.
 */
package com.raltelor.raltelor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PostRowVideoPreviewPlayerOnDispose(
    private val player: ExoPlayer?,
    private val listener: PostRowVideoPreviewPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first stops callbacks writing into the Compose states; a null player skips
        // both calls.
        player?.removeListener(listener)
        player?.release()
    }
}
