package com.drateto.chat

import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Example: "1.2 beta!" with code 12 gives "drateto-update-1.2_beta-12.apk". Characters outside
 * letters, digits, '.', '_' and '-' become one underscore each run.
 */
internal fun buildApkFileName(
    latestVersionName: String,
    latestVersionCode: Int
): String {
    val sanitizedName = latestVersionName
        .trim()
        .ifBlank { latestVersionCode.toString() }
        .replace(Regex("[^A-Za-z0-9._-]+"), "_")
        .replace(Regex("_+"), "_")
        .trim('_')
        .ifBlank { latestVersionCode.toString() }
    return "drateto-update-$sanitizedName-$latestVersionCode.apk"
}

internal fun resolvePrimaryAction(
    status: AppUpdateStatus,
    downloadUrl: String
): AppUpdatePrimaryAction = when {
    downloadUrl.isBlank() -> AppUpdatePrimaryAction.Unavailable
    status is AppUpdateStatus.Downloaded -> AppUpdatePrimaryAction.Install
    status is AppUpdateStatus.Failed -> AppUpdatePrimaryAction.Retry
    status is AppUpdateStatus.Pending || status is AppUpdateStatus.Downloading -> {
        AppUpdatePrimaryAction.InProgress
    }
    else -> AppUpdatePrimaryAction.Download
}

internal fun toProgressPercent(
    downloadedBytes: Long,
    totalBytes: Long
): Int {
    // Zero or unknown totals give 0, which also avoids dividing by zero.
    if (downloadedBytes <= 0L || totalBytes <= 0L) {
        return 0
    }
    // Example: 512 of 2048 bytes gives 25. The clamp caps the value at 100 when the downloaded
    // count exceeds the total.
    return ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
}

internal fun resolveDownloadedSnapshot(
    fileExists: Boolean,
    fileLength: Long,
    isApkValid: Boolean,
    trackedDownloadId: Long
): AppUpdateSnapshot = when {
    // A missing file carries no byte counts and no download id.
    !fileExists -> AppUpdateSnapshot(status = AppUpdateStatus.Failed("安装包不存在"))
    // A corrupt file keeps its id and size so the caller can still refer to that download.
    fileLength <= 0L || !isApkValid -> {
        AppUpdateSnapshot(
            status = AppUpdateStatus.Failed("安装包已损坏，请重新下载"),
            downloadedBytes = fileLength.coerceAtLeast(0L),
            totalBytes = fileLength.coerceAtLeast(0L),
            downloadId = trackedDownloadId
        )
    }
    else -> {
        AppUpdateSnapshot(
            status = AppUpdateStatus.Downloaded,
            progressPercent = 100,
            downloadedBytes = fileLength,
            totalBytes = fileLength,
            downloadId = trackedDownloadId
        )
    }
}

internal fun buildUpdateStatusText(
    status: AppUpdateStatus,
    downloadedBytes: Long,
    totalBytes: Long,
    hasDownloadUrl: Boolean
): String = when (status) {
    AppUpdateStatus.Idle -> {
        if (hasDownloadUrl) "准备下载" else "下载链接不可用"
    }
    AppUpdateStatus.Pending -> "正在准备下载"
    is AppUpdateStatus.Downloading -> {
        when {
            // Byte counts are shown only when both are known. Otherwise the reason, if any, is
            // shown.
            downloadedBytes > 0L && totalBytes > 0L -> {
                "已下载 ${formatUpdateBytes(downloadedBytes)} / ${formatUpdateBytes(totalBytes)}"
            }
            !status.reason.isNullOrBlank() -> "正在下载，${status.reason}"
            else -> "正在下载，等待服务器响应"
        }
    }
    AppUpdateStatus.Downloaded -> "下载完成，可继续安装"
    is AppUpdateStatus.Failed -> "下载失败：${status.reason}"
}

internal fun buildUpdateButtonUiState(
    status: AppUpdateStatus,
    progressPercent: Int,
    downloadUrl: String
): AppUpdateButtonUiState = when (resolvePrimaryAction(status, downloadUrl)) {
    AppUpdatePrimaryAction.Download -> {
        AppUpdateButtonUiState(
            text = "开始下载",
            enabled = true,
            showSuccessIcon = false,
            progressPercent = 0
        )
    }
    AppUpdatePrimaryAction.InProgress -> {
        AppUpdateButtonUiState(
            text = if (progressPercent in 1..99) {
                "下载中 $progressPercent%"
            } else {
                "下载中"
            },
            enabled = false,
            showSuccessIcon = false,
            progressPercent = progressPercent.coerceIn(0, 99)
        )
    }
    AppUpdatePrimaryAction.Retry -> {
        AppUpdateButtonUiState(
            text = "重新下载",
            enabled = true,
            showSuccessIcon = false,
            progressPercent = 0
        )
    }
    AppUpdatePrimaryAction.Install -> {
        AppUpdateButtonUiState(
            text = "下载完成，点击安装",
            enabled = true,
            showSuccessIcon = true,
            progressPercent = 100
        )
    }
    AppUpdatePrimaryAction.Unavailable -> {
        AppUpdateButtonUiState(
            text = "下载不可用",
            enabled = false,
            showSuccessIcon = false,
            progressPercent = 0
        )
    }
}

internal fun formatUpdateBytes(bytes: Long): String {
    if (bytes <= 0L) return "0 B"
    val megabytes = 1024L * 1024L
    val kilobytes = 1024L
    return when {
        // Example: 1536 bytes gives "1.5 KB". The format uses the default locale.
        bytes >= megabytes -> String.format("%.1f MB", bytes.toDouble() / megabytes.toDouble())
        bytes >= kilobytes -> String.format("%.1f KB", bytes.toDouble() / kilobytes.toDouble())
        else -> "$bytes B"
    }
}

/**
 * SocketTimeoutException is an IOException, so it must be matched first.
 */
internal fun resolveDownloadFailureMessage(throwable: Throwable): String = when (throwable) {
    is SocketTimeoutException -> "下载超时，请稍后重试"
    is IOException -> "下载失败，请检查网络后重试"
    else -> throwable.message?.takeIf { it.isNotBlank() } ?: "下载失败，请稍后重试"
}

/**
 * The suppression covers only this deprecated constant.
 */
@Suppress("DEPRECATION")
internal fun resolveInstallIntentAction(): String = Intent.ACTION_INSTALL_PACKAGE

internal fun buildInstallIntent(uri: Uri): Intent = Intent(resolveInstallIntentAction()).apply {
    setData(uri)
    // NEW_TASK lets the intent start from a non-Activity context. The read grant lets the
    // installer open a content URI.
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

internal fun isTrackedDownloadReusable(
    trackedVersionCode: Int,
    latestVersionCode: Int,
    trackedDownloadId: Long
): Boolean = trackedDownloadId > 0L && trackedVersionCode == latestVersionCode

private const val BROKEN_APK_MESSAGE = "安装包已损坏，请重新下载"
