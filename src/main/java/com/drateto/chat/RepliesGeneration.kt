/*
 * Runs one reply-generation request. It reads the device id and the settings it needs from
 * generator.appPreferences and prefixes the chat text with a fixed header. It then calls
 * generator.modelApiClient.generateReply and hands the raw response to generator.parseReplies. Any
 * exception along the way is logged, and the result is then an empty list.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.flow.first

class RepliesGeneration(
    private val chatMessages: String,
    private val generator: ReplyGenerator
) {

    suspend fun run(): List<String> {
        return try {
            Log.d("ReplyGenerator", "开始生成回复...")
            Log.d("ReplyGenerator", "对话内容:\n$chatMessages")

            val deviceId = generator.appPreferences.getDeviceId()
            // first() suspends until each settings flow emits, then takes only its current value.
            val timeout = generator.appPreferences.requestTimeout.first()

            Log.d("ReplyGenerator", "使用 Device ID: $deviceId")

            val historyContext = "以下是我们的聊天记录:\n$chatMessages"

            val userGender = generator.appPreferences.userGender.first()
            // The relation is always this fixed text and the background is always empty; only the
            // gender comes from settings.
            val userObjective = "攻略对象"
            val specialRequirement = ""
            // 读取但未使用
            val enableEmoji = generator.appPreferences.enableEmoji.first()
            val apiBaseUrl = generator.appPreferences.apiBaseUrl.first()
            val currentTime = generator.getCurrentTimeStr()

            val response = generator.modelApiClient.generateReply(
                deviceId = deviceId,
                messages = historyContext,
                timeout = timeout,
                userGender = userGender,
                relation = userObjective,
                background = specialRequirement,
                timeStr = currentTime,
                baseUrl = apiBaseUrl
            )

            Log.d("ReplyGenerator", "API 响应: $response")
            generator.parseReplies(response)
        } catch (e: Exception) {
            Log.e("ReplyGenerator", "生成回复失败", e)
            // Callers get an empty list on failure and cannot tell it apart from a response that
            // parsed to no replies.
            emptyList()
        }
    }
}
