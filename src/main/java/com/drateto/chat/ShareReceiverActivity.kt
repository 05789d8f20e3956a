/*
 * Accepts an ACTION_SEND share of an image and decodes it on the IO dispatcher. It copies the
 * image through HomeHistoryStore, records it in ImageReplyContextStore under a millisecond
 * timestamp, then opens ReplyPanelActivity with that same timestamp and stored URI. That timestamp
 * is the key linking the context store entry to the panel's extras. A missing stream, failed
 * decode or thrown exception shows a toast and finishes, while a non-image intent finishes
 * silently.
 */
package com.drateto.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 接收分享的图片并启动回复面板
 */
class ShareReceiverActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 在已授权时启动悬浮球服务
        Utils.startFloatingBallServiceIfPermitted(this)

        val action = intent?.action

        if (Intent.ACTION_SEND == action) {
            val type = intent.type
            // For example "image/png" is handled, while "text/plain" or a null type falls through
            // to finish.
            if (type != null && type.startsWith("image/")) {
                handleSharedImage(intent)
                // Returning skips the finish below, because handleSharedImage finishes the
                // activity itself once its coroutine completes.
                return
            }
        }

        // 非图片分享时直接结束
        finish()
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // JPEG at quality 85, so any transparency in the source is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
        val bytes = outputStream.toByteArray()
        // NO_WRAP keeps the encoded text on a single line with no newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun handleSharedImage(intent: Intent) {
        val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (imageUri == null) {
            Toast.makeText(this, "无法获取图片", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // lifecycleScope runs on the main thread, so the toasts are safe here, and the work is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch {
            Toast.makeText(this@ShareReceiverActivity, "正在分析图片...", Toast.LENGTH_SHORT).show()

            try {
                val bitmap = loadBitmapFromUri(imageUri)

                if (bitmap == null) {
                    Toast.makeText(this@ShareReceiverActivity, "图片加载失败", Toast.LENGTH_SHORT).show()
                    finish()
                    return@launch
                }

                val base64 = bitmapToBase64(bitmap)
                // Frees the pixel memory after encoding; the bitmap must not be touched after
                // this.
                bitmap.recycle()
                
                // 持久化所选图片
                val timestamp = System.currentTimeMillis()
                // The stored copy's URI, not the shared one, is what the context store and the
                // reply panel receive.
                val storedUri = HomeHistoryStore.persistSelectedImage(this@ShareReceiverActivity, imageUri, timestamp)
                
                // 保存到 ImageReplyContextStore
                ImageReplyContextStore.put(
                    timestamp,
                    storedUri.toString(),
                    true
                )

                // 启动回复面板
                startReplyPanel("[图片聊天]", "未知", timestamp = timestamp, imageUri = storedUri.toString())
                
                finish()

            } catch (e: Exception) {
                Log.e("ShareReceiver", "Error", e)
                Toast.makeText(this@ShareReceiverActivity, "处理出错", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private suspend fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                // Yields null when the resolver gives no stream or the data cannot be decoded; use
                // closes the stream either way.
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun startReplyPanel(
        chatMessages: String, 
        contactName: String, 
        askRelation: Boolean = false, 
        timestamp: Long = System.currentTimeMillis(),
        imageUri: String? = null
    ) {
        val replyIntent = Intent(this, ReplyPanelActivity::class.java).apply {
            putExtra("extra_chat_messages", chatMessages)
            putExtra("extra_contact_name", contactName)
            putExtra("extra_timestamp", timestamp)
            putExtra("extra_image_uri", imageUri)
            // The relation extra is only added when requested, so the receiver sees it absent
            // rather than false.
            if (askRelation) {
                putExtra("extra_ask_relation", true)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // CLEAR_TOP reuses an existing ReplyPanelActivity in the task and removes any
            // activities above it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(replyIntent)
    }
}
