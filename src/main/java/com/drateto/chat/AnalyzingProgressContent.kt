/*
 * Wraps LoadingProgressBar as content for an AnimatedVisibility block. It passes through the
 * analyzing text, the finished flag and the finished text, and turns animation off in preview
 * mode.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * AnalyzingProgressContent —— AnimatedVisibility 中的分析进度内容。
 */
internal class AnalyzingProgressContent(
    private val analyzingText: String,
    private val isAnalyzingFinished: Boolean,
    private val analyzingFinishedText: String,
    private val isInPreviewMode: Boolean,
) {
    /**
     * All values are constructor vals read here, so showing a new finished state or new text needs
     * a new instance.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // 预览模式下不播放动画
        LoadingProgressBar(
            text = analyzingText,
            isFinished = isAnalyzingFinished,
            finishedText = analyzingFinishedText,
            animate = !isInPreviewMode,
        )
    }
}
