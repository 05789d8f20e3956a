/*
 * Sends a single image to /v1/vision-understanding and streams the reply to the flow collector as
 * raw, non-blank lines. The image is required and there is no quota callback. Building the
 * request, handling errors and reading lines follow the same steps as the session stream.
 */
package com.drateto.chat

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun FlowCollector<String>.streamVisionUnderstanding(
    baseUrl: String,
    imageBase64: String,
    timeout: Int,
    accessToken: String?
) {
    val url = baseUrl.trimEnd('/') + "/v1/vision-understanding"
    Log.d("ModelApiClient", "[VISION-UNDERSTANDING] Starting stream to: $url")

    // The same data-URI rule applies: "abc" is sent as "data:image/jpeg;base64,abc", while input
    // already starting with data:image/ passes through unchanged.
    val normalizedImage = if (imageBase64.startsWith("data:image/")) {
        imageBase64
    } else {
        "data:image/jpeg;base64,$imageBase64"
    }

    val json = JSONObject().apply {
        put("imageBase64", normalizedImage)
    }

    val body = json.toString()

    // The timeout is in seconds and applies to connecting and to each read, for example 30 s each
    // for a value of 30.
    val client = OkHttpClient.Builder()
        .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .build()

    val requestBuilder = Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json".toMediaType()))

    // The Authorization header is added only for a non-blank token.
    if (!accessToken.isNullOrBlank()) {
        requestBuilder.addHeader("Authorization", "Bearer $accessToken")
    }

    val response = client.newCall(requestBuilder.build()).execute()
    response.use {
        if (!response.isSuccessful) {
            // The whole error body is read into the exception along with the status code and
            // message.
            val errorBody = response.body?.string().orEmpty()
            throw ModelApiClient.ApiException(response.code, "HTTP ${response.code}: ${response.message}", errorBody)
        }

        val bodyStream = response.body?.source()
        // With no body, the flow completes without emitting.
        bodyStream?.use { source ->
            var lineCount = 0
            while (!source.exhausted()) {
                val line = source.readUtf8Line()
                if (!line.isNullOrBlank()) {
                    lineCount++
                    Log.d("ModelApiClient", "[VISION-UNDERSTANDING] Line $lineCount: ${line.take(100)}...")
                    emit(line)
                }
            }
        }
    }
}
