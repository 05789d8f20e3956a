/*
 * Starts analysis of a picked image under the fixed home-record contact name. If this throws, a
 * short toast shows the exception's message, or a fixed text when there is none.
 */
package com.drateto.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast

internal suspend fun analyzeHomeImage(context: Context, uri: Uri, timestamp: Long) {
    try {
        ReplyPanelLauncher.launchImageAnalysis(
            context = context,
            imageUri = uri,
            contactName = "首页记录",
            timestamp = timestamp
        )
    } catch (error: Exception) {
        Toast.makeText(
            context,
            error.message ?: "无法读取图片",
            Toast.LENGTH_SHORT
        ).show()
    }
}
