/*
 * Effect cleanup for a video player that detaches the completion listener and then releases the
 * ExoPlayer.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoCompletionListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        // An ExoPlayer can't be used after release, so this must be the last step.
        exoPlayer.release()
    }
}
