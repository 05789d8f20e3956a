/*
 * Parses a stored history image Uri string and returns that image encoded as Base64.
 */
package com.drateto.chat

import android.content.Context
import android.net.Uri

/**
 * 将历史截图 Uri 编码为 Base64
 */
internal suspend fun encodeHistoryImageBase64(context: Context, historyImageUri: String): String {
    val uri = Uri.parse(historyImageUri)
    return HomeHistoryStore.encodeUriToBase64(context, uri)
}
