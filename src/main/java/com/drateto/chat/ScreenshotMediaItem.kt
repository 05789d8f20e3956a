/*
 * One image found by ScreenshotDetector: its Uri, its time in milliseconds and an optional path.
 */
package com.drateto.chat

import android.net.Uri

data class ScreenshotMediaItem(
    val uri: Uri,
    val dateAddedMs: Long,
    val path: String?
)
