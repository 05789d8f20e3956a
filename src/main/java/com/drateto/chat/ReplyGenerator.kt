/*
 * Builds reply requests for ModelApiClient from settings held in AppPreferences and returns the
 * results. Each streaming method first reads its settings by taking the current value of each
 * preference Flow with first(). It then calls one ModelApiClient stream method and maps every raw
 * chunk through a fromStreamChunk parser, dropping chunks that parse to null. The non-streaming
 * path sends a prefixed prompt and turns a JSON array of reply objects into strings. Memory
 * extraction is gated by a flag and handed to a top-level helper on the IO dispatcher.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import org.json.JSONArray

/**
 * The class keeps no mutable state of its own, and every call reads its settings fresh, so a
 * changed preference takes effect from the next call on.
 */
class ReplyGenerator(
    internal val modelApiClient: ModelApiClient,
    val appPreferences: AppPreferences
) {
    companion object {
        private const val TAG = "ReplyGenerator"
        /**
         * This prefix is joined to the chat text with a newline only in generateReplyStream and
         * generateReplies; the image, vision and V2 paths send their text without it.
         */
        private const val SYSTEM_PROMPT = "以下是我们的聊天记录:"
    }

    // 获取当前时间，格式 MM/dd EEE HH:mm
    internal fun getCurrentTimeStr(): String {
        return try {
            // A new SimpleDateFormat is built on each call because instances are not thread-safe,
            // and Locale.CHINA makes the EEE field print Chinese weekday names.
            val sdf = java.text.SimpleDateFormat("MM/dd EEE HH:mm", java.util.Locale.CHINA)
            sdf.format(java.util.Date())
        } catch (e: Exception) {
            // On any formatting error the caller gets an empty string, so requests still go out
            // with a blank time instead of failing.
            Log.e(TAG, "Format time error", e)
            ""
        }
    }

    /**
     * 流式生成回复
     */
    suspend fun generateReplyStream(chatMessages: String, contactName: String, onFreeRemaining: (String) -> Unit = {}): Flow<ReplyModel> {
        val deviceId = appPreferences.deviceId
        // first() suspends until the preference Flow emits and then stops collecting, so each
        // request sees one snapshot of the settings.
        val requestTimeout = appPreferences.requestTimeout.first()
        val gender = appPreferences.userGender.first()
        val enableEmoji = appPreferences.enableEmoji.first()
        val apiBase = appPreferences.apiBaseUrl.first() // 仍然获取一下用于透传
        
        // 读取该联系人的关系和背景
        val relation = appPreferences.getContactRelation(contactName).first()
        val background = appPreferences.getContactBackground(contactName).first()
        // 在本地格式化当前时间
        val timeStr = getCurrentTimeStr()
        
        Log.d(TAG, "开始流式生成回复, Device ID: $deviceId, Gender: $gender, Relation: $relation, Background: $background, Time: $timeStr")

        // For chat text "A: hi\nB: hello", the prompt becomes SYSTEM_PROMPT, a newline, then those
        // two lines.
        val formattedPrompt = "$SYSTEM_PROMPT\n$chatMessages"

        // mapNotNull drops every chunk for which ReplyModel.fromStreamChunk returns null, so
        // collectors receive only parsed replies.
        return modelApiClient.streamReply(
            deviceId = deviceId,
            messages = formattedPrompt,
            timeout = requestTimeout,
            userGender = gender,
            relation = relation,
            background = background,
            timeStr = timeStr,
            baseUrl = apiBase,
            onFreeRemaining = onFreeRemaining
        ).mapNotNull { chunk -> ReplyModel.fromStreamChunk(chunk) }
    }

    suspend fun generateImageChatReplyStream(
        imageBase64: String?,
        userMessage: String = "分析这张图片",
        contactName: String,
        sessionId: String? = null,
        onFreeRemaining: (String) -> Unit = {}
    ): Flow<ReplyModel> {
        val deviceId = appPreferences.deviceId
        val requestTimeout = appPreferences.requestTimeout.first()
        val gender = appPreferences.userGender.first()
        val apiBase = appPreferences.apiBaseUrl.first()
        // trim strips surrounding whitespace from the stored token before it is sent as the access
        // token.
        val licenseKey = appPreferences.accessToken.first().trim()

        val relation = appPreferences.getContactRelation(contactName).first()
        val background = appPreferences.getContactBackground(contactName).first()
        val timeStr = getCurrentTimeStr()

        Log.d(
            TAG,
            "开始流式生成图片聊天回复, Device ID: $deviceId, Gender: $gender, Relation: $relation, Background: $background, Time: $timeStr, SessionId: $sessionId"
        )

        // Unlike the text path, userMessage is sent without the prompt prefix, and a null image or
        // sessionId is passed through as is.
        return modelApiClient.streamImageChatReply(
            deviceId = deviceId,
            messages = userMessage,
            imageBase64 = imageBase64,
            sessionId = sessionId,
            timeout = requestTimeout,
            userGender = gender,
            relation = relation,
            background = background,
            timeStr = timeStr,
            baseUrl = apiBase,
            accessToken = licenseKey,
            onFreeRemaining = onFreeRemaining
        ).mapNotNull { chunk -> ReplyModel.fromStreamChunk(chunk) }
    }


    /**
     * 清空许可证Key
     */
    suspend fun clearLicenseKey() {
        // The key is cleared by writing an empty string through setLicenseKey, not by removing the
        // entry.
        appPreferences.setLicenseKey("")
    }

    /**
     * 非流式生成回复列表
     */
    suspend fun generateReplies(chatMessages: String): List<String> = withContext(Dispatchers.IO) {
        // The whole body, including generateReply and parsing, runs on Dispatchers.IO, and only
        // the device id, prompt and time string are passed.
        val deviceId = appPreferences.deviceId
        val response = modelApiClient.generateReply(deviceId, "$SYSTEM_PROMPT\n$chatMessages", timeStr = getCurrentTimeStr())
        parseReplies(response)
    }
    /**
     * 截图深度识别（Vision-Understanding），流式返回识别事件
     */
    suspend fun generateVisionUnderstandingStream(
        imageBase64: String
    ): Flow<VisionUnderstandingEvent> {
        val deviceId = appPreferences.deviceId
        val requestTimeout = appPreferences.requestTimeout.first()
        val apiBase = appPreferences.apiBaseUrl.first()
        val licenseKey = appPreferences.accessToken.first().trim()
        Log.d(TAG, "开始截图深度识别(Vision-Understanding), Device ID: $deviceId")

        // No contact, gender or relation data is sent here, and each chunk is parsed by
        // VisionUnderstandingEvent.fromStreamChunk, with nulls dropped.
        return modelApiClient.streamVisionUnderstanding(
            imageBase64 = imageBase64,
            deviceId = deviceId,
            timeout = requestTimeout,
            baseUrl = apiBase,
            accessToken = licenseKey
        ).mapNotNull { chunk -> VisionUnderstandingEvent.fromStreamChunk(chunk) }
    }

    /**
     * 使用会话级存储对话并生成回复
     */
    suspend fun generateV2ReplyStream(
        context: android.content.Context,
        userAccount: String,
        contextText: String,
        scene: String,
        stage: String,
        contactName: String = "未知",
        imageBase64: String? = null,
        sessionId: String? = null,
        onFreeRemaining: (String) -> Unit = {}
    ): Flow<ReplyModel> {
        // This path sends userAccount instead of the device id and does not read gender or contact
        // settings.
        val requestTimeout = appPreferences.requestTimeout.first()
        val apiBase = appPreferences.apiBaseUrl.first()
        val licenseKey = appPreferences.accessToken.first().trim()

        Log.d(TAG, "开始流式生成V2回复, UserAccount: $userAccount, Scene: $scene, Stage: $stage, hasImage: ${imageBase64 != null}")

        // contactName is given to fromStreamChunk, so each parsed reply can carry the contact,
        // with the default used when none is supplied.
        return modelApiClient.streamV2Session(
            userAccount = userAccount,
            context = contextText,
            scene = scene,
            stage = stage,
            imageBase64 = imageBase64,
            sessionId = sessionId,
            timeout = requestTimeout,
            baseUrl = apiBase,
            accessToken = licenseKey,
            onFreeRemaining = onFreeRemaining
        ).mapNotNull { chunk -> ReplyModel.fromStreamChunk(chunk, contactName) }
    }

    /**
     * 后台提取记忆
     */
    suspend fun performBackgroundMemoryExtraction(
        context: android.content.Context, 
        contactName: String, 
        history: List<WeChatMessage>,
        shouldUseMemory: Boolean = true
    ): String? {
        // Returning before the IO switch means a false flag costs no work; callers must still
        // treat a null result as possible from the helper too.
        if (!shouldUseMemory) {
            Log.d(TAG, "[MEMORY-EXTRACT] shouldUseMemory is false. Prohibiting memory extraction.")
            return null
        }
        return withContext(Dispatchers.IO) {
            extractMemoryInBackground(context, this@ReplyGenerator, contactName, history)
        }
    }

    // 解析 JSON 数组中每一项的 reply 字段，忽略空白回复
    internal fun parseReplies(jsonResponse: String): List<String> {
        return try {
            // For [{"reply":"hi"},{"reply":"  "}] the result is ["hi"]. A non-array input, a
            // non-object item or an item missing "reply" throws, and the catch then returns an
            // empty list, discarding replies already parsed.
            val array = JSONArray(jsonResponse)
            val list = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val reply = array.getJSONObject(i).getString("reply")
                if (reply.isNotBlank()) {
                    list.add(reply)
                }
            }
            Log.d(TAG, "解析到 ${list.size} 条回复")
            list
        } catch (e: Exception) {
            Log.e(TAG, "解析回复 JSON 失败", e)
            emptyList()
        }
    }

}
