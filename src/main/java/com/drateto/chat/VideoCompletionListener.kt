/*
 * Turns Media3 playback-state changes into one callback that runs when playback reaches
 * STATE_ENDED.
 */
package com.drateto.chat

import androidx.media3.common.Player

internal class VideoCompletionListener(
    private val onCompleted: () -> Unit,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle, buffering and ready states are ignored.
        if (playbackState == Player.STATE_ENDED) {
            onCompleted()
        }
    }
}
