/*
 * Stores a chosen image or a Base64 screenshot in app storage on the IO dispatcher, then opens
 * ReplyPanelActivity. The image is saved first. The stored URI is then recorded in
 * ImageReplyContextStore, and finally the intent is built with the contact name, timestamp and URI
 * as extras. The same timestamp serves as the store's request id and as the extra_timestamp extra.
 * Both entry points suspend, so they must be called from a coroutine.
 */
package com.drateto.chat

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 回复面板启动器
 *
 * 保存图片到沙盒后启动回复面板 Activity
 */
object ReplyPanelLauncher {

    private const val TAG = "ReplyPanelLauncher"

    /**
     * 启动图片分析流程
     *
     * @param context 上下文
     * @param imageUri 图片的 URI
     * @param contactName 联系人名称
     * @param timestamp 消息时间戳
     * @param showImageBackground 是否显示原图背景
     */
    suspend fun launchImageAnalysis(
        context: Context,
        imageUri: Uri,
        contactName: String = "聊天记录",
        timestamp: Long = System.currentTimeMillis(),
        showImageBackground: Boolean = true
    ) {
        // 保存图片到沙盒（在 IO 线程执行），失败时使用原始 URI
        val persistedUri = withContext(Dispatchers.IO) {
            // Any Throwable, including Errors, falls back to the caller's unsaved URI, so the
            // panel still opens with an image.
            try {
                HomeHistoryStore.persistSelectedImage(context, imageUri, timestamp)
            } catch (e: Throwable) {
                imageUri
            }
        }

        // This entry is written even when the fallback URI was used, so the store can hold a URI
        // that was never copied.
        ImageReplyContextStore.put(
            requestId = timestamp,
            imageUri = persistedUri.toString(),
            saveToHistory = true
        )

        // 启动回复面板
        val intent = android.content.Intent(context, ReplyPanelActivity::class.java).apply {
            putExtra("extra_chat_messages", "[图片聊天]") // 占位消息
            putExtra("extra_contact_name", contactName)
            putExtra("extra_timestamp", timestamp)
            putExtra("extra_image_uri", persistedUri.toString())
            putExtra("extra_show_image_background", showImageBackground)
            // Starting an Activity from a non-Activity context, such as a service or the
            // application context, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        context.startActivity(intent)
    }

    /**
     * 从 Base64 图片启动图片分析流程
     *
     * @param context 上下文
     * @param imageBase64 Base64 编码的图片数据
     * @param contactName 联系人名称
     * @param timestamp 消息时间戳
     * @param showImageBackground 是否显示原图背景
     */
    suspend fun launchImageAnalysisWithBase64(
        context: Context,
        imageBase64: String,
        contactName: String = "聊天记录",
        timestamp: Long = System.currentTimeMillis(),
        showImageBackground: Boolean = true
    ) {
        // 保存 Base64 图片到沙盒（在 IO 线程执行）
        val persistedUri = withContext(Dispatchers.IO) {
            // Unlike the URI path, only Exception is caught here. A failure is logged and gives
            // null instead of a fallback.
            try {
                HomeHistoryStore.persistBase64Image(context, imageBase64, timestamp)
            } catch (e: Exception) {
                Log.e(TAG, "保存截图失败", e)
                null
            }
        }

        // On null, no store entry is written and extra_image_uri is left out. The panel still
        // opens with only the placeholder message.
        if (persistedUri != null) {
            ImageReplyContextStore.put(
                requestId = timestamp,
                imageUri = persistedUri.toString(),
                saveToHistory = true
            )
        }

        // 启动回复面板
        val intent = android.content.Intent(context, ReplyPanelActivity::class.java).apply {
            putExtra("extra_chat_messages", "[图片聊天]") // 占位消息
            putExtra("extra_contact_name", contactName)
            putExtra("extra_timestamp", timestamp)
            if (persistedUri != null) {
                putExtra("extra_image_uri", persistedUri.toString())
            }
            putExtra("extra_show_image_background", showImageBackground)
            if (context !is android.app.Activity) {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        context.startActivity(intent)
    }
}
