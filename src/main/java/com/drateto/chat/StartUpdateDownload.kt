/*
 * Starts the update download for the given version and logs the outcome. Any thrown failure
 * becomes a fixed inline error message instead of propagating to the caller.
 */
package com.drateto.chat

import android.util.Log

import androidx.compose.runtime.MutableState

internal suspend fun startUpdateDownload(
    manager: AppUpdateManager,
    info: VersionInfo,
    inlineErrorMessage: MutableState<String?>,
) {
    runCatching {
        val downloadId = manager.startDownload(info)
        Log.d(
            "AppUpdateBottomSheet",
            "startDownload succeeded: downloadId=$downloadId, url=${info.downloadUrl}",
        )
    }
        .onFailure { throwable ->
            Log.e(
                "AppUpdateBottomSheet",
                "startDownload failed: url=${info.downloadUrl}",
                throwable,
            )
            // On success inlineErrorMessage is left unchanged.
            inlineErrorMessage.value = "启动下载失败，请稍后再试"
        }
}
