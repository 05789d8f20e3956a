/*
 * Bundles an update status with optional progress, byte counts, local file and download id.
 */
package com.drateto.chat

import java.io.File

internal data class AppUpdateSnapshot(
    val status: AppUpdateStatus,
    val progressPercent: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localFile: File? = null,
    val downloadId: Long? = null
)
