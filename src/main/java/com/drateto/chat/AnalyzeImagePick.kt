/*
 * Hands a picked local image and its timestamp to ReplyPanelLauncher for image analysis under a
 * fixed contact label, and shows any thrown exception as a short toast.
 */
package com.drateto.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast

internal suspend fun analyzeImagePick(
    appPreferences: AppPreferences,
    context: Context,
    localUri: Uri,
    timestamp: Long,
) {
    ReplyGenerator(ModelApiClient(), appPreferences)
    try {
        ReplyPanelLauncher.launchImageAnalysis(
            context = context,
            imageUri = localUri,
            contactName = "联系人页记录",
            timestamp = timestamp,
        )
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception has no message.
        Toast.makeText(context, e.message ?: "无法读取图片", Toast.LENGTH_SHORT).show()
    }
}
