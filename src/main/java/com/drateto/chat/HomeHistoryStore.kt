/*
 * Keeps a history of image-analysis records as one JSON array string in AppPreferences, and copies
 * the images those records point to into app-private storage. Each record-changing call reads the
 * current string once through homeHistoryJson.first(), decodes it with parseRecords, changes the
 * list, and writes the whole list back through toJson. The image helpers write into the
 * home_history_images folder under filesDir and run on the IO dispatcher. encodeUriToBase64 turns
 * an image into a downscaled JPEG Base64 string, and it shares openInputStream and
 * computeSampleSize with readImageBounds.
 */
package com.drateto.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HomeHistoryStore {
    suspend fun prependRecord(
        appPreferences: AppPreferences,
        record: HomeHistoryRecordPayload
    ) {
        val currentJson = appPreferences.homeHistoryJson.first()
        val history = parseRecords(currentJson)
        // Any stored record with the same id is dropped first, so saving a record again replaces
        // it instead of duplicating it. toJson re-sorts by createdAt in descending order, so the
        // new record is stored first only when its createdAt is the newest.
        val updated = listOf(record) + history.filterNot { it.id == record.id }
        appPreferences.setHomeHistoryJson(toJson(updated))
    }

    suspend fun updateSelectedOption(
        appPreferences: AppPreferences,
        recordId: Long,
        selectedOptionIndex: Int?
    ) {
        val currentJson = appPreferences.homeHistoryJson.first()
        val history = parseRecords(currentJson)
        // If no record has recordId, the list comes out unchanged but is still written back.
        val updated = history.map { item ->
            if (item.id == recordId) {
                // A null index clears the selection: toJson then leaves the key out, and
                // parseRecords reads it back as null.
                item.copy(selectedOptionIndex = selectedOptionIndex)
            } else {
                item
            }
        }
        appPreferences.setHomeHistoryJson(toJson(updated))
    }

    suspend fun deleteRecordsForContact(
        appPreferences: AppPreferences,
        contactName: String
    ) {
        // This guard matters because parsed records default contactName to an empty string, and
        // the case-insensitive match below would otherwise remove every record that has no
        // contact.
        if (contactName.isBlank()) return
        val currentJson = appPreferences.homeHistoryJson.first()
        val history = parseRecords(currentJson)
        // The match ignores case, so "Alice" also removes records stored as "alice".
        val updated = history.filterNot { it.contactName.equals(contactName, ignoreCase = true) }
        appPreferences.setHomeHistoryJson(toJson(updated))
    }

    fun parseRecords(json: String): List<HomeHistoryRecordPayload> {
        // If the string is not a valid JSON array, or any step throws, the result is an empty list
        // rather than an error. The next write would then save only what the caller adds.
        return runCatching {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Records without an options array get an empty option list. Entries that are not
                // objects are skipped here and in the outer array, so the output can be shorter
                // than the JSON.
                val optionsArray = item.optJSONArray("options") ?: JSONArray()
                val options = (0 until optionsArray.length()).mapNotNull { optionIdx ->
                    val optionItem = optionsArray.optJSONObject(optionIdx) ?: return@mapNotNull null
                    HomeHistoryOption(
                        label = optionItem.optString("label"),
                        reply = optionItem.optString("reply"),
                        scenario = optionItem.optString("scenario"),
                        nextMove = optionItem.optString("nextMove")
                    )
                }
                // Missing numbers become 0, missing strings become empty, and the image size
                // defaults to 1080x1920. selectedOptionIndex is null only when the key is absent.
                // The summary is read from conversationSummary, then conversation_summary, then
                // summary, taking the first value that is not blank.
                HomeHistoryRecordPayload(
                    id = item.optLong("id"),
                    imageUri = item.optString("imageUri"),
                    createdAt = item.optLong("createdAt"),
                    analysisSubtext = item.optString("analysisSubtext"),
                    analysisTaboo = item.optString("analysisTaboo"),
                    analysisSignal = item.optBoolean("analysisSignal"),
                    selectedOptionIndex = if (item.has("selectedOptionIndex")) item.optInt("selectedOptionIndex") else null,
                    options = options,
                    imageWidth = item.optInt("imageWidth", 1080),
                    imageHeight = item.optInt("imageHeight", 1920),
                    isFavorite = item.optBoolean("isFavorite", false),
                    contactName = item.optString("contactName", ""),
                    conversationSummary = item.optString("conversationSummary", "")
                        .ifBlank { item.optString("conversation_summary", "") }
                        .ifBlank { item.optString("summary", "") }
                )
            }.sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes records newest first, with every field and the options in list order, in the same key
     * layout that parseRecords reads.
     */
    fun toJson(history: List<HomeHistoryRecordPayload>): String {
        val array = JSONArray()
        history.sortedByDescending { it.createdAt }.forEach { record ->
            val recordJson = JSONObject()
            recordJson.put("id", record.id)
            recordJson.put("imageUri", record.imageUri)
            recordJson.put("createdAt", record.createdAt)
            recordJson.put("analysisSubtext", record.analysisSubtext)
            recordJson.put("analysisTaboo", record.analysisTaboo)
            recordJson.put("analysisSignal", record.analysisSignal)
            // org.json's put with a null value removes the key, so an unselected record has no
            // selectedOptionIndex entry at all.
            recordJson.put("selectedOptionIndex", record.selectedOptionIndex)
            recordJson.put("imageWidth", record.imageWidth)
            recordJson.put("imageHeight", record.imageHeight)
            recordJson.put("isFavorite", record.isFavorite)
            recordJson.put("contactName", record.contactName)
            recordJson.put("conversationSummary", record.conversationSummary)
            val optionsArray = JSONArray()
            record.options.forEach { option ->
                optionsArray.put(
                    JSONObject().apply {
                        put("label", option.label)
                        put("reply", option.reply)
                        put("scenario", option.scenario)
                        put("nextMove", option.nextMove)
                    }
                )
            }
            recordJson.put("options", optionsArray)
            array.put(recordJson)
        }
        return array.toString()
    }

    suspend fun persistSelectedImage(context: Context, uri: Uri, timestamp: Long): Uri = withContext(Dispatchers.IO) {
        // The file extension comes from the MIME type. Any other or missing type, such as
        // image/heic, gets .jpg even though the bytes are copied unchanged.
        val mimeType = context.contentResolver.getType(uri)?.lowercase()
        val extension = when (mimeType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }

        val historyDir = File(context.filesDir, "home_history_images").apply {
            if (!exists()) mkdirs()
        }
        // Two calls with the same timestamp and extension write to the same file, and the later
        // one overwrites the earlier.
        val targetFile = File(historyDir, "history_${timestamp}.${extension}")
        // openInputStream returns null instead of throwing, so a failed read shows up here as an
        // IllegalStateException.
        val inputStream = openInputStream(context, uri)
            ?: throw IllegalStateException("无法读取图片文件")
        inputStream.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        Uri.fromFile(targetFile)
    }

    suspend fun persistBase64Image(
        context: Context,
        imageBase64: String,
        timestamp: Long
    ): Uri = withContext(Dispatchers.IO) {
        // Base64.decode throws IllegalArgumentException on malformed input. Whatever the bytes
        // decode to is saved with a .jpg name.
        val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
        val historyDir = File(context.filesDir, "home_history_images").apply {
            if (!exists()) mkdirs()
        }
        // The capture_ prefix keeps these files apart from the history_ copies made with the same
        // timestamp.
        val targetFile = File(historyDir, "capture_${timestamp}.jpg")
        targetFile.outputStream().use { output ->
            output.write(bytes)
        }
        Uri.fromFile(targetFile)
    }

    suspend fun encodeUriToBase64(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // 确保图片已持久化
        val resolvedUri = if (uri.scheme == "file") {
            uri
        } else {
            // If copying the content URI fails, the original URI is kept and the image is read
            // through the stream branch below.
            runCatching {
                persistSelectedImage(
                    context = context,
                    uri = uri,
                    timestamp = System.currentTimeMillis()
                )
            }.getOrElse { uri }
        }

        if (resolvedUri.scheme == "file") {
            val path = resolvedUri.path ?: throw IllegalStateException("图片路径无效")
            val file = File(path)
            if (!file.exists()) {
                throw IllegalStateException("图片文件不存在")
            }

            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(path, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                // Only the temporary copy made above is deleted. A file URI passed in by the
                // caller is left in place, because then resolvedUri equals uri.
                if (resolvedUri != uri) file.delete()
                throw IllegalStateException("无法解析图片尺寸")
            }

            // For example, a 4000x3000 image halves once to 2000x1500, giving a sample size of 2.
            val sampleSize = computeSampleSize(options.outWidth, options.outHeight, 2048)
            val bitmapOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // The temporary copy is deleted right after decoding, whether decoding succeeded or
            // not.
            val bitmap = BitmapFactory.decodeFile(path, bitmapOptions)
                .also { if (resolvedUri != uri) file.delete() }
                ?: throw IllegalStateException("图片解码失败")
            val output = ByteArrayOutputStream()
            // JPEG at quality 88. NO_WRAP produces a single-line string with no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } else {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // 仅读取尺寸时 decodeStream 总是返回 null，这里只检查流能否打开
            openInputStream(context, resolvedUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
                // Returning Unit keeps the use block non-null, so the error is thrown only when
                // the stream could not be opened, not when the bounds decode returns null. If the
                // bounds cannot be read, the width and height stay non-positive and the sample
                // size falls back to 1.
                Unit
            } ?: throw IllegalStateException("无法打开图片流")

            val sampleSize = computeSampleSize(options.outWidth, options.outHeight, 2048)
            val bitmapOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A second stream is opened because the bounds pass has already consumed and closed
            // the first one.
            val bitmap = openInputStream(context, resolvedUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bitmapOptions)
            } ?: throw IllegalStateException("图片解码失败")

            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        }
    }

    /**
     * Returns width to height. Each dimension that cannot be read falls back on its own to 1080 or
     * 1920, the same defaults parseRecords uses. Stream errors give the defaults instead of
     * throwing.
     */
    fun readImageBounds(context: Context, uri: Uri): Pair<Int, Int> {
        if (uri.scheme == "file") {
            val path = uri.path ?: return 1080 to 1920
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(path, options)
            val width = if (options.outWidth > 0) options.outWidth else 1080
            val height = if (options.outHeight > 0) options.outHeight else 1920
            return width to height
        }
        return runCatching {
            openInputStream(context, uri)?.use { input ->
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(input, null, options)
                val width = if (options.outWidth > 0) options.outWidth else 1080
                val height = if (options.outHeight > 0) options.outHeight else 1920
                width to height
            }
        }.getOrNull() ?: (1080 to 1920)
    }

    /**
     * file URIs give null when the path is missing or the file does not exist. Other schemes try
     * openInputStream, then an asset descriptor, then a raw file descriptor. Any exception is
     * logged and turned into null. The caller owns the returned stream and must close it.
     */
    internal fun openInputStream(context: Context, uri: Uri): InputStream? {
        return try {
            when (uri.scheme) {
                "file" -> {
                    val path = uri.path ?: return null
                    val file = File(path)
                    if (!file.exists()) null else FileInputStream(file)
                }
                else -> {
                    // 兼容外部 content:// 以及某些可作为文件读取的 provider
                    context.contentResolver.openInputStream(uri)
                        ?: context.contentResolver.openAssetFileDescriptor(uri, "r")?.createInputStream()
                        ?: context.contentResolver.openFileDescriptor(uri, "r")?.let { descriptor ->
                            ParcelFileDescriptor.AutoCloseInputStream(descriptor)
                        }
                }
            }
        } catch (e: Exception) {
            // 记录异常，方便排查
            Log.e("HomeHistoryStore", "Failed to open input stream for $uri", e)
            null
        }
    }

    /**
     * Halves both sides by integer division, doubling the sample size each time, until neither
     * side exceeds maxDimension. The result is always a power of two. For example, 5000x1000 with
     * a limit of 2048 becomes 2500x500 and then 1250x250, which returns 4. Non-positive sizes
     * return 1, meaning no downscaling.
     */
    internal fun computeSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        if (width <= 0 || height <= 0) return 1
        var sample = 1
        var w = width
        var h = height
        while (w > maxDimension || h > maxDimension) {
            w /= 2
            h /= 2
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }
}
