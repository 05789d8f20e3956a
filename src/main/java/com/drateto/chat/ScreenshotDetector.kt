/*
 * Finds the newest image on the device. It first asks MediaStore for the newest row and, if that
 * query throws or returns no rows, scans public picture folders for the newest file by
 * modification time. Either path returns a ScreenshotMediaItem only when its time lies within
 * maxAgeMs of now, and otherwise null. normalizeTimestampToMs brings MediaStore columns that may
 * hold seconds or milliseconds onto one scale.
 */
package com.drateto.chat

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import kotlin.math.max

object ScreenshotDetector {
    private const val TAG = "ScreenshotDetector"

    /**
     * maxAgeMs defaults to 86,400,000 ms, one day, and is compared with now minus the chosen
     * timestamp.
     */
    fun getLatestScreenshot(context: Context, maxAgeMs: Long = 24 * 60 * 60 * 1000L): ScreenshotMediaItem? {
        val now = System.currentTimeMillis()

        runCatching {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN
            )
            // Only the first row of this DATE_ADDED descending order is read, so an image with a
            // newer modified or taken time but an older DATE_ADDED is not chosen.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )
            cursor?.use { cur ->
                val idCol = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                // Absent optional columns resolve to -1 and read as null or 0, which
                // normalizeTimestampToMs keeps at 0, so they never win the max.
                val dataCol = cur.getColumnIndex(MediaStore.Images.Media.DATA)
                val addedCol = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                val modifiedCol = cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
                val takenCol = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)

                if (cur.moveToFirst()) {
                    val id = cur.getLong(idCol)
                    val path = if (dataCol >= 0) cur.getString(dataCol) else null
                    val addedSec = if (addedCol >= 0) cur.getLong(addedCol) else 0L
                    val modifiedSec = if (modifiedCol >= 0) cur.getLong(modifiedCol) else 0L
                    val takenMs = if (takenCol >= 0) cur.getLong(takenCol) else 0L

                    // 取“入库时间”、“文件修改时间”、“拍摄时间”三者中最大的一个
                    val addedMs = normalizeTimestampToMs(addedSec)
                    val modifiedMs = normalizeTimestampToMs(modifiedSec)
                    val takenMsNorm = normalizeTimestampToMs(takenMs)

                    // Example: added 1_000_000_000 is below the threshold and becomes
                    // 1_000_000_000_000, while taken 1_000_000_500_000 stays as is, so taken wins.
                    val dateAdded = max(addedMs, max(modifiedMs, takenMsNorm))

                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )

                    // runCatching is inline, so this return leaves getLatestScreenshot itself: a
                    // too-old newest row skips the folder scan.
                    if (now - dateAdded > maxAgeMs) return null
                    Log.d(TAG, "MediaStore 查找到最新图片: uri=$uri, path=$path, timeMs=$dateAdded")
                    return ScreenshotMediaItem(uri = uri, dateAddedMs = dateAdded, path = path)
                }
            }
        }.onFailure { e ->
            Log.e(TAG, "MediaStore 查询最新图片失败", e)
        }

        // 回退：按文件修改时间递归扫描常见目录，找出最新图片文件
        val roots = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            File("/sdcard/Pictures"),
            File("/sdcard/DCIM")
        )

        // newestTime starts at 0 and the comparison is strict, so files with lastModified 0 are
        // never picked. Among equal times the first file seen stays, so a file reached through two
        // overlapping roots changes nothing.
        var newest: File? = null
        var newestTime = 0L
        for (root in roots) {
            if (!root.exists() || !root.isDirectory) continue
            root.walkTopDown().maxDepth(3).forEach { f ->
                if (!f.isFile) return@forEach
                if (!isImageFile(f)) return@forEach
                val m = f.lastModified()
                if (m > newestTime) {
                    newestTime = m
                    newest = f
                }
            }
        }

        val foundFile = newest
        if (foundFile != null && now - newestTime <= maxAgeMs) {
            Log.d(TAG, "从文件目录检测到最新图片: ${foundFile.absolutePath}")
            return ScreenshotMediaItem(uri = Uri.fromFile(foundFile), dateAddedMs = newestTime, path = foundFile.absolutePath)
        }

        return null
    }
    private fun isImageFile(file: File): Boolean {
        val ext = file.extension.lowercase()
        return ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "webp"
    }

    private fun normalizeTimestampToMs(raw: Long): Long {
        if (raw <= 0L) return 0L
        // 经验阈值：小于 1e10 视为秒级，否则视为毫秒
        return if (raw < 10_000_000_000L) raw * 1000L else raw
    }
}
