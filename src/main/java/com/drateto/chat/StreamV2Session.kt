/*
 * Opens a session at /v2/session and streams the reply to the flow collector as raw, non-blank
 * lines. The JSON carries context, scene, stage, an optional image as a data URI and an optional
 * sessionId. A bearer token is added only when one is given. The X-Free-Remaining header reaches
 * onFreeRemaining before the status check, and a non-2xx response becomes ApiException with the
 * error body.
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

internal suspend fun FlowCollector<String>.streamV2Session(
    baseUrl: String,
    imageBase64: String?,
    timeout: Int,
    accessToken: String?,
    context: String,
    scene: String,
    stage: String,
    sessionId: String?,
    onFreeRemaining: (String?) -> Unit
) {
    // Trimming slashes avoids a doubled separator: both "base/" and "base" give "base/v2/session".
    val url = baseUrl.trimEnd('/') + "/v2/session"
    Log.d("ModelApiClient", "[V2-SESSION] Starting stream to: $url, hasImage: ${imageBase64 != null}")

    // A bare payload gets a JPEG prefix, e.g. "abc" becomes "data:image/jpeg;base64,abc". Any
    // value already starting with data:image/ is kept, whatever its subtype.
    val normalizedImage = imageBase64?.let { img ->
        if (img.startsWith("data:image/")) img else "data:image/jpeg;base64,$img"
    }

    val json = JSONObject().apply {
        put("context", context)
        put("scene", scene)
        put("stage", stage)
        // A missing image or sessionId is sent as an explicit JSON null, not omitted.
        put("imageBase64", normalizedImage ?: JSONObject.NULL)
        put("sessionId", sessionId ?: JSONObject.NULL)
    }

    val body = json.toString()

    val client = OkHttpClient.Builder()
        .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .build()

    val requestBuilder = Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json".toMediaType()))

    // A null or blank token sends no Authorization header.
    if (!accessToken.isNullOrBlank()) {
        requestBuilder.addHeader("Authorization", "Bearer $accessToken")
    }

    // execute blocks the calling thread until the response headers arrive.
    val response = client.newCall(requestBuilder.build()).execute()
    response.use {
        onFreeRemaining(response.header("X-Free-Remaining"))
        if (!response.isSuccessful) {
            val errorBody = response.body?.string().orEmpty()
            throw ModelApiClient.ApiException(response.code, "HTTP ${response.code}: ${response.message}", errorBody)
        }

        val bodyStream = response.body?.source()
        // A null body emits nothing and the function returns normally.
        bodyStream?.use { source ->
            var lineCount = 0
            while (!source.exhausted()) {
                val line = source.readUtf8Line()
                if (!line.isNullOrBlank()) {
                    lineCount++
                    Log.d("ModelApiClient", "[V2-SESSION] Line $lineCount: ${line.take(100)}...")
                    emit(line)
                }
            }
        }
    }
}
