/*
 * Downloads an update APK over HTTP into the app's download directory on a background coroutine,
 * publishes progress through one process-wide snapshot, checks that the finished file parses as a
 * package with this app's package name, and hands it to the system installer. startDownload resets
 * tracking, records id, version code and file name in companion fields and SharedPreferences, then
 * launches executeDownload, which replaces currentSnapshot after every buffer it writes.
 * querySnapshot reads that in-memory state, falls back to preferences after a process restart, and
 * finally to a file already on disk named for the latest version. The top-level helpers turn a
 * status and byte counts into the primary action, button state and status text.
 */
package com.drateto.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Instances keep no download state of their own; every instance reads and writes the same
 * companion fields, so any instance can query or cancel a download another one started.
 */
class AppUpdateManager(
    private val context: Context
) {
    companion object {
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_FILE_NAME = "file_name"

        /**
         * Ids count up from 1 per process and restart at 1 after a restart; querySnapshot and
         * syncPrefs treat only positive ids as tracked, so -1 means none.
         */
        private val nextDownloadId = AtomicLong(1L)

        /**
         * Each volatile field is written on its own, so a reader on another thread can see a new
         * id with an older snapshot for a moment.
         */
        @Volatile
        private var activeDownloadJob: Job? = null

        /**
         * SupervisorJob keeps one failed download from cancelling the scope, so later launches
         * still run.
         */
        private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        private var currentDownloadId: Long = -1L

        @Volatile
        private var currentVersionCode: Int = -1

        @Volatile
        private var currentFileName: String? = null

        /**
         * Replaced whole on every change, never mutated; Idle means nothing has happened to the
         * tracked download in this process.
         */
        @Volatile
        private var currentSnapshot: AppUpdateSnapshot = AppUpdateSnapshot(status = AppUpdateStatus.Idle)
    }

    /**
     * Mirrors only id, version code and file name, so after a restart querySnapshot can still
     * match the tracked version even though the snapshot is back to Idle.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_update_manager", Context.MODE_PRIVATE)
    private val tag = "AppUpdateManager"
    /**
     * A read timeout raises SocketTimeoutException, which resolveDownloadFailureMessage turns into
     * the timeout message.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun startDownload(versionInfo: VersionInfo): Long {
        // Cancels any running job and resets to Idle but keeps the old file on disk, so every new
        // download starts from a clean state.
        clearTrackedDownload(deleteFile = false)

        val targetFile = resolveTargetFile(versionInfo)
        // Removing an earlier file for this version means existingDownloadedSnapshot cannot pick
        // up a stale or partial file while the new request is still pending.
        targetFile.parentFile?.mkdirs()
        if (targetFile.exists()) {
            targetFile.delete()
        }

        val downloadId = nextDownloadId.getAndIncrement()
        Log.d(
            tag,
            "enqueue download: url=${versionInfo.downloadUrl}, targetFile=${targetFile.absolutePath}, " +
                "versionCode=${versionInfo.latestVersionCode}, versionName=${versionInfo.latestVersionName}"
        )
        // State is set before launching so a querySnapshot made right after this returns already
        // sees Pending with this id.
        currentDownloadId = downloadId
        currentVersionCode = versionInfo.latestVersionCode
        currentFileName = targetFile.name
        currentSnapshot = AppUpdateSnapshot(
            status = AppUpdateStatus.Pending,
            progressPercent = 0,
            downloadedBytes = 0L,
            totalBytes = -1L,
            localFile = null,
            downloadId = downloadId
        )
        syncPrefs(
            downloadId = downloadId,
            versionCode = versionInfo.latestVersionCode,
            fileName = targetFile.name
        )

        val request = Request.Builder()
            .url(versionInfo.downloadUrl)
            .get()
            .build()

        // The job runs on the IO scope and this method returns at once; callers follow progress by
        // polling querySnapshot.
        activeDownloadJob = downloadScope.launch {
            try {
                executeDownload(
                    request = request,
                    targetFile = targetFile,
                    downloadId = downloadId,
                    versionInfo = versionInfo
                )
            } catch (throwable: CancellationException) {
                // Cancellation comes from clearTrackedDownload, which has already set the state it
                // wants, so the snapshot is left untouched and the partial file stays.
                Log.d(tag, "download job cancelled: downloadId=$downloadId")
            } catch (throwable: Throwable) {
                // Any other error deletes the partial file and marks the snapshot Failed; the
                // tracked id stays in prefs, so querySnapshot keeps returning this failure for the
                // same version.
                val message = resolveDownloadFailureMessage(throwable)
                Log.e(tag, "download failed with exception: url=${versionInfo.downloadUrl}", throwable)
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                currentSnapshot = AppUpdateSnapshot(
                    status = AppUpdateStatus.Failed(message),
                    progressPercent = 0,
                    downloadedBytes = 0L,
                    totalBytes = -1L,
                    downloadId = downloadId
                )
            }
        }

        Log.d(tag, "enqueue returned downloadId=$downloadId")
        // The returned id comes from the in-process counter above, not from any system download
        // service.
        return downloadId
    }

    internal fun querySnapshot(versionInfo: VersionInfo): AppUpdateSnapshot {
        // Companion values win when positive; after a restart they are -1, so the values saved by
        // syncPrefs are used, e.g. prefs id 5 and version 12.
        val trackedDownloadId = currentDownloadId.takeIf { it > 0L } ?: prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        val trackedVersionCode = currentVersionCode.takeIf { it > 0 } ?: prefs.getInt(KEY_VERSION_CODE, -1)
        val trackedFileName = currentFileName ?: prefs.getString(KEY_FILE_NAME, null)

        Log.d(
            tag,
            "querySnapshot: trackedDownloadId=$trackedDownloadId, trackedVersionCode=$trackedVersionCode, " +
                "trackedFileName=$trackedFileName, latestVersionCode=${versionInfo.latestVersionCode}, " +
                "url=${versionInfo.downloadUrl}"
        )
        // The in-memory snapshot is returned only when the tracked version equals the latest one
        // and something has happened in this process.
        if (isTrackedDownloadReusable(trackedVersionCode, versionInfo.latestVersionCode, trackedDownloadId) &&
            currentSnapshot.status != AppUpdateStatus.Idle
        ) {
            val snapshot = currentSnapshot
            val file = trackedFileName?.let { File(resolveDownloadDirectory(), it) }
            // Downloaded keeps the file reference as recorded; other statuses attach the file only
            // while it exists, such as a partial file mid-download.
            val result = if (snapshot.status == AppUpdateStatus.Downloaded) {
                snapshot.copy(localFile = file)
            } else {
                snapshot.copy(localFile = file?.takeIf { it.exists() })
            }
            Log.d(
                tag,
                "returning in-memory snapshot: status=${result.status}, downloadedBytes=${result.downloadedBytes}, " +
                    "totalBytes=${result.totalBytes}, downloadId=${result.downloadId}"
            )
            return result
        }

        // Tracked but still Idle, as right after a restart: rebuild the state from disk and keep
        // the tracking entries.
        if (isTrackedDownloadReusable(trackedVersionCode, versionInfo.latestVersionCode, trackedDownloadId)) {
            return existingDownloadedSnapshot(versionInfo)
        }

        Log.d(tag, "tracked download is not reusable, falling back to local file check")
        // A different version is tracked, so forget it, keeping its file, then see whether the
        // latest version's file is already complete on disk.
        clearTrackedDownload(deleteFile = false)
        return existingDownloadedSnapshot(versionInfo)
    }

    fun installDownloadedApk(file: File): InstallLaunchResult {
        if (!file.exists()) {
            return InstallLaunchResult.Failed("安装包不存在")
        }

        // An invalid file is deleted, but the tracked id, version and file name are kept, and the
        // snapshot is marked failed.
        if (!isDownloadedApkValid(file)) {
            clearTrackedDownload(deleteFile = true, preserveFailureState = true)
            currentSnapshot = AppUpdateSnapshot(
                status = AppUpdateStatus.Failed(BROKEN_APK_MESSAGE),
                downloadId = currentDownloadId
            )
            return InstallLaunchResult.Failed(BROKEN_APK_MESSAGE)
        }

        // From Android O the app needs per-app permission to install packages; callers can send
        // the user to openUnknownSourcesSettings and try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            return InstallLaunchResult.NeedsUnknownSourcesPermission
        }

        // The authority must match a FileProvider declared as packageName plus ".fileprovider"
        // whose paths cover the download directory; otherwise getUriForFile throws, outside the
        // try below.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val intent = buildInstallIntent(uri)
        return try {
            context.startActivity(intent)
            InstallLaunchResult.Started
        } catch (_: ActivityNotFoundException) {
            InstallLaunchResult.Failed("未找到可用的安装器")
        } catch (_: Exception) {
            InstallLaunchResult.Failed("无法启动安装")
        }
    }

    fun openUnknownSourcesSettings() {
        // The per-app unknown-sources screen exists only from Android O; NEW_TASK lets a
        // non-Activity context start it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun clearTrackedDownload(deleteFile: Boolean, preserveFailureState: Boolean = false) {
        // The file name is read before the fields are reset, because deleting the file needs it.
        val trackedFileName = currentFileName ?: prefs.getString(KEY_FILE_NAME, null)
        // Cancellation is cooperative: executeDownload checks it before each read, so a blocked
        // read first completes or times out.
        activeDownloadJob?.cancel()
        activeDownloadJob = null

        if (deleteFile && !trackedFileName.isNullOrBlank()) {
            File(resolveDownloadDirectory(), trackedFileName).delete()
        }

        // With preserveFailureState the job is still cancelled and the file may be deleted, but
        // id, version and file name are kept and written back to prefs unchanged.
        if (!preserveFailureState) {
            currentDownloadId = -1L
            currentVersionCode = -1
            currentFileName = null
            currentSnapshot = AppUpdateSnapshot(status = AppUpdateStatus.Idle)
        }
        syncPrefs(
            downloadId = if (preserveFailureState) currentDownloadId else -1L,
            versionCode = if (preserveFailureState) currentVersionCode else -1,
            fileName = if (preserveFailureState) currentFileName else null
        )
    }

    private fun existingDownloadedSnapshot(versionInfo: VersionInfo): AppUpdateSnapshot {
        // Only the file named for the latest version is considered; an invalid one is deleted, so
        // the next query for it returns Idle.
        val targetFile = resolveTargetFile(versionInfo)
        if (!targetFile.exists()) {
            return AppUpdateSnapshot(status = AppUpdateStatus.Idle)
        }

        // Passing -1 as the id means a snapshot rebuilt from disk carries no download id.
        val snapshot = resolveDownloadedSnapshot(
            fileExists = true,
            fileLength = targetFile.length(),
            isApkValid = isDownloadedApkValid(targetFile),
            trackedDownloadId = -1L
        )
        return if (snapshot.status is AppUpdateStatus.Downloaded) {
            snapshot.copy(localFile = targetFile)
        } else {
            targetFile.delete()
            snapshot
        }
    }

    private fun isDownloadedApkValid(file: File): Boolean {
        // Missing or empty files are rejected before the package manager parses anything.
        if (!file.exists() || file.length() <= 0L) return false

        // Android 13 added the PackageInfoFlags overload; the int overload is deprecated there,
        // hence the suppression.
        @Suppress("DEPRECATION")
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            context.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                0
            )
        }

        // A null result means the file does not parse as a package; an APK for any other package
        // name is also rejected.
        return packageInfo != null && packageInfo.packageName == context.packageName
    }

    private fun resolveTargetFile(versionInfo: VersionInfo): File {
        return File(resolveDownloadDirectory(), buildApkFileName(versionInfo.latestVersionName, versionInfo.latestVersionCode))
    }

    private fun resolveDownloadDirectory(): File {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used then.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
    }

    private suspend fun executeDownload(
        request: Request,
        targetFile: File,
        downloadId: Long,
        versionInfo: VersionInfo
    ) {
        // This reason text is shown until the first bytes arrive.
        currentSnapshot = AppUpdateSnapshot(
            status = AppUpdateStatus.Downloading("正在连接下载服务器"),
            progressPercent = 0,
            downloadedBytes = 0L,
            totalBytes = -1L,
            downloadId = downloadId
        )
        // execute() blocks this IO thread; use closes the response on every path, early returns
        // included.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val message = "下载失败（HTTP ${response.code}）"
                Log.e(tag, "download failed: $message, url=${versionInfo.downloadUrl}")
                currentSnapshot = AppUpdateSnapshot(
                    status = AppUpdateStatus.Failed(message),
                    progressPercent = 0,
                    downloadedBytes = 0L,
                    totalBytes = -1L,
                    downloadId = downloadId
                )
                return
            }

            val body = response.body
            if (body == null) {
                currentSnapshot = AppUpdateSnapshot(
                    status = AppUpdateStatus.Failed("下载失败，响应体为空"),
                    progressPercent = 0,
                    downloadedBytes = 0L,
                    totalBytes = -1L,
                    downloadId = downloadId
                )
                return
            }

            var downloadedBytes = 0L
            // contentLength is -1 when the server sends no length; toProgressPercent then reports
            // 0 and the status text does not show sizes.
            val totalBytes = body.contentLength()
            body.byteStream().use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Throws CancellationException when the job was cancelled, which ends the
                        // loop and reaches startDownload's catch.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // A fresh snapshot per buffer, so readers on other threads always get one
                        // complete object.
                        currentSnapshot = AppUpdateSnapshot(
                            status = AppUpdateStatus.Downloading(),
                            progressPercent = toProgressPercent(downloadedBytes, totalBytes),
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            downloadId = downloadId
                        )
                    }
                    output.flush()
                }
            }
        }

        // A job cancelled after the last read must not overwrite the state clearTrackedDownload
        // set.
        currentCoroutineContext().ensureActive()
        // The finished file is validated; an invalid one is deleted and the snapshot becomes
        // Failed with this download's id.
        currentSnapshot = resolveDownloadedSnapshot(
            fileExists = targetFile.exists(),
            fileLength = targetFile.length(),
            isApkValid = isDownloadedApkValid(targetFile),
            trackedDownloadId = downloadId
        ).let { snapshot ->
            if (snapshot.status is AppUpdateStatus.Downloaded) {
                snapshot.copy(localFile = targetFile)
            } else {
                targetFile.delete()
                snapshot
            }
        }
        Log.d(
            tag,
            "download finished: status=${currentSnapshot.status}, file=${targetFile.absolutePath}, size=${targetFile.length()}"
        )
    }

    /**
     * Non-positive ids or version codes and blank names remove their keys instead of storing them,
     * so a missing key means nothing is tracked; apply() writes in the background.
     */
    private fun syncPrefs(downloadId: Long, versionCode: Int, fileName: String?) {
        prefs.edit().apply {
            if (downloadId > 0L) {
                putLong(KEY_DOWNLOAD_ID, downloadId)
            } else {
                remove(KEY_DOWNLOAD_ID)
            }

            if (versionCode > 0) {
                putInt(KEY_VERSION_CODE, versionCode)
            } else {
                remove(KEY_VERSION_CODE)
            }

            if (!fileName.isNullOrBlank()) {
                putString(KEY_FILE_NAME, fileName)
            } else {
                remove(KEY_FILE_NAME)
            }
        }.apply()
    }
}

/**
 * Example: "1.2 beta!" with code 12 gives "drateto-update-1.2_beta-12.apk". Characters outside
 * letters, digits, '.', '_' and '-' become one underscore each run.
 */
internal fun buildApkFileName(
    latestVersionName: String,
    latestVersionCode: Int
): String {
    // The second ifBlank covers names made only of stripped characters: "!!!" with code 7 becomes
    // "_", then "", then "7", giving "drateto-update-7-7.apk".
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
    // A blank URL wins over every status, so even a Downloaded status yields Unavailable.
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
    if (downloadedBytes <= 0L || totalBytes <= 0L) {
        return 0
    }
    // Example: 5,000,000 of 10,000,000 bytes gives 50; coerceIn holds the value at 100 when more
    // bytes arrive than the declared total.
    return ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
}

internal fun resolveDownloadedSnapshot(
    fileExists: Boolean,
    fileLength: Long,
    isApkValid: Boolean,
    trackedDownloadId: Long
): AppUpdateSnapshot = when {
    // A missing file gives Failed with no sizes and no download id.
    !fileExists -> AppUpdateSnapshot(status = AppUpdateStatus.Failed("安装包不存在"))
    fileLength <= 0L || !isApkValid -> {
        // Sizes are kept for a broken file so the size on disk is still reported.
        AppUpdateSnapshot(
            status = AppUpdateStatus.Failed(BROKEN_APK_MESSAGE),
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
            // Sizes are shown only when both counts are known; otherwise the reason set before
            // connecting, if any, is shown.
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
            label = "开始下载",
            enabled = true,
            isSuccess = false,
            progressPercent = 0
        )
    }
    AppUpdatePrimaryAction.InProgress -> {
        AppUpdateButtonUiState(
            label = if (progressPercent in 1..99) {
                "下载中 $progressPercent%"
            } else {
                "下载中"
            },
            enabled = false,
            isSuccess = false,
            progressPercent = progressPercent.coerceIn(0, 99)
        )
    }
    AppUpdatePrimaryAction.Retry -> {
        AppUpdateButtonUiState(
            label = "重新下载",
            enabled = true,
            isSuccess = false,
            progressPercent = 0
        )
    }
    AppUpdatePrimaryAction.Install -> {
        AppUpdateButtonUiState(
            label = "下载完成，点击安装",
            enabled = true,
            isSuccess = true,
            progressPercent = 100
        )
    }
    AppUpdatePrimaryAction.Unavailable -> {
        AppUpdateButtonUiState(
            label = "下载不可用",
            enabled = false,
            isSuccess = false,
            progressPercent = 0
        )
    }
}

internal fun formatUpdateBytes(bytes: Long): String {
    // Example: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; String.format uses the default
    // locale, so the decimal mark can be a comma.
    if (bytes <= 0L) return "0 B"
    val megabytes = 1024L * 1024L
    val kilobytes = 1024L
    return when {
        bytes >= megabytes -> String.format("%.1f MB", bytes.toDouble() / megabytes.toDouble())
        bytes >= kilobytes -> String.format("%.1f KB", bytes.toDouble() / kilobytes.toDouble())
        else -> "$bytes B"
    }
}

internal fun resolveDownloadFailureMessage(throwable: Throwable): String = when (throwable) {
    is SocketTimeoutException -> "下载超时，请稍后重试"
    is IOException -> "下载失败，请检查网络后重试"
    else -> throwable.message?.takeIf { it.isNotBlank() } ?: "下载失败，请稍后重试"
}

/**
 * ACTION_INSTALL_PACKAGE is deprecated; the suppression is kept to this one function.
 */
@Suppress("DEPRECATION")
internal fun resolveInstallIntentAction(): String = Intent.ACTION_INSTALL_PACKAGE

internal fun buildInstallIntent(uri: Uri): Intent = Intent(resolveInstallIntentAction()).apply {
    setData(uri)
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The read grant lets the installer open the FileProvider content URI.
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Reusable means a positive tracked id whose version code equals the latest; a version mismatch or
 * -1 id returns false.
 */
internal fun isTrackedDownloadReusable(
    trackedVersionCode: Int,
    latestVersionCode: Int,
    trackedDownloadId: Long
): Boolean = trackedDownloadId > 0L && trackedVersionCode == latestVersionCode

/**
 * Shared by installDownloadedApk and resolveDownloadedSnapshot, so both report a broken package
 * with the same text.
 */
private const val BROKEN_APK_MESSAGE = "安装包已损坏，请重新下载"
