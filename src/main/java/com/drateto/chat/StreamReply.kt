/*
 * Posts a chat request as JSON to baseUrl and streams the reply to the flow collector as raw,
 * non-blank text lines. The JSON holds the device id, a fixed product id, the messages string and
 * a nested config. The X-Free-Remaining header goes to onFreeRemaining before the status check,
 * and a non-2xx response is thrown as ApiException.
 */
package com.drateto.chat

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun FlowCollector<String>.streamReply(
    baseUrl: String,
    timeout: Int,
    deviceId: String,
    messages: String,
    userGender: String,
    relation: String,
    background: String,
    timeStr: String,
    onFreeRemaining: (String?) -> Unit
) {
    val url = baseUrl.trimEnd(*charArrayOf())
    // messages is put as a plain string value, so it is sent exactly as given and is not nested as
    // JSON.
    val json = JSONObject().apply {
        put("deviceId", deviceId)
        put("productId", "DRATETO")
        put("messages", messages)
        put("config", JSONObject().apply {
            put("userGender", userGender)
            put("relation", relation)
            // A blank background leaves the key out rather than sending an empty value.
            if (background.isNotBlank()) {
                put("background", background)
            }
            put("timeStr", timeStr)
        })
    }

    val body = json.toString()

    // Each call builds its own client. timeout is in seconds and applies separately to connecting
    // and to each read.
    val client = OkHttpClient.Builder()
        .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .build()

    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

    val response = client.newCall(request).execute()
    response.use {
        // This also runs for failed responses, and it receives null when the header is absent.
        onFreeRemaining(response.header("X-Free-Remaining"))
        if (!response.isSuccessful) {
            val errorBody = response.body?.string().orEmpty()
            throw ModelApiClient.ApiException(response.code, "HTTP ${response.code}: ${response.message}", errorBody)
        }

        // A response without a body ends the flow with nothing emitted.
        val bodyStream = response.body?.source() ?: return
        bodyStream.use { source ->
            while (!source.exhausted()) {
                // readUtf8Line strips the terminator. Blank lines are dropped and every other line
                // is emitted unparsed.
                val line = source.readUtf8Line()
                line?.let {
                    if (it.isNotBlank()) {
                        emit(it)
                    }
                }
            }
        }
    }
}
