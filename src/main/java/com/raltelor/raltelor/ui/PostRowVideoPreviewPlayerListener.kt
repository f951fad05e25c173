/*
 * Mirrors player events into two Compose states, so UI reading them redraws when the row preview
 * buffers, fails or shows its first frame.
 */
package com.raltelor.raltelor.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PostRowVideoPreviewPlayerListener internal constructor(
    private val isBuffering: MutableState<Boolean>,
    private val hasRenderedFirstFrame: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering, such as ready, ended or idle, clears the flag.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }

    override fun onRenderedFirstFrame() {
        hasRenderedFirstFrame.value = true
    }

    override fun onPlayerError(error: PlaybackException) {
        // An error also clears the buffering flag, and the first-frame flag keeps its value.
        isBuffering.value = false
    }
}
