/*
 * Collects up to maxLines of recent log text and returns it Base64-encoded. It reads the newest
 * .log file under the app's storage directories, and only when that gives nothing does it dump
 * logcat. extractRecentLogsBase64 runs these blocking file and process reads on Dispatchers.IO.
 * Each read is wrapped in runCatching, so a failure yields an empty string instead of throwing.
 */
package com.drateto.chat

import android.content.Context
import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FeedbackLogExtractor {
    suspend fun extractRecentLogsBase64(context: Context, maxLines: Int = 500): String {
        return withContext(Dispatchers.IO) {
            val text = extractRecentLogs(context, maxLines)
            // Blank log text maps to an empty string instead of encoding whitespace.
            if (text.isBlank()) return@withContext ""
            encodeBase64(text.toByteArray(Charsets.UTF_8))
        }
    }

    // Prefers the app's own log files and falls back to logcat.
    internal fun extractRecentLogs(context: Context, maxLines: Int = 500): String {
        val logFileText = readFromLogFiles(context, maxLines)
        if (logFileText.isNotBlank()) {
            return logFileText
        }
        return readFromLogcat(maxLines).ifBlank { "" }
    }

    private fun readFromLogFiles(context: Context, maxLines: Int): String {
        return runCatching {
            val roots = listOfNotNull(
                context.filesDir,
                context.cacheDir,
                context.getExternalFilesDir(null),
                context.externalCacheDir
            )

            // Searches each root at most three levels deep for files with a .log extension in any
            // case, such as app.LOG.
            val logFiles = roots.flatMap { root ->
                root.walkTopDown()
                    .maxDepth(3)
                    .filter { it.isFile && it.extension.equals("log", ignoreCase = true) }
                    .toList()
            }

            // Only the most recently modified file is read; with none found the result is empty,
            // and extractRecentLogs then falls back to logcat.
            val selectedFile = logFiles.maxByOrNull { it.lastModified() } ?: return@runCatching ""
            val lines = selectedFile.readLines(Charsets.UTF_8)
            val tail = if (lines.size > maxLines) lines.takeLast(maxLines) else lines
            tail.joinToString("\n")
        }.getOrDefault("")
    }

    private fun readFromLogcat(maxLines: Int): String {
        return runCatching {
            // -d dumps and exits and -t keeps only the last maxLines entries, so readLines can
            // return instead of waiting on a live stream.
            val process = ProcessBuilder("logcat", "-d", "-t", maxLines.toString()).start()
            val lines = process.inputStream.bufferedReader(Charsets.UTF_8).readLines()
            process.destroy()
            if (lines.size > maxLines) lines.takeLast(maxLines).joinToString("\n") else lines.joinToString("\n")
        }.getOrDefault("")
    }

    internal fun encodeBase64(bytes: ByteArray): String {
        return runCatching {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }.getOrElse {
            java.util.Base64.getEncoder().encodeToString(bytes)
        }
    }
}
