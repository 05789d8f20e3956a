/*
 * Sends one blocking HTTP request with OkHttp and returns the response body as text, logging both
 * the request and the response. A fresh client is built per call, so the given timeout in seconds
 * applies to both connecting and reading. Non-success status codes raise ApiException carrying the
 * code, message and raw body.
 */
package com.drateto.chat

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun ModelApiClient.performRequest(
    timeout: Int,
    url: String,
    headers: Map<String, String>,
    method: String,
    requestBody: String?
): String {
    val client = OkHttpClient.Builder()
        .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
        .build()

    val requestBuilder = Request.Builder()
        .url(url)

    headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
    // Only POST with a non-null body sends a JSON payload; any other method, or a POST without a
    // body, is sent as GET.
    if (method == "POST" && requestBody != null) {
        requestBuilder.addHeader("Content-Type", "application/json")
            .post(requestBody.toRequestBody("application/json".toMediaType()))

        logRequestInfo(url, method, headers + mapOf("Content-Type" to "application/json"), requestBody, timeout)
    } else {
        requestBuilder.get()

        logRequestInfo(url, method, headers, null, timeout)
    }

    val response = client.newCall(requestBuilder.build()).execute()
    val body = response.body?.string().orEmpty()

    logResponseInfo(response.code, response.message, response.headers, body)

    if (!response.isSuccessful) {
        throw ModelApiClient.ApiException(
            response.code,
            "HTTP ${response.code}: ${response.message}",
            body
        )
    }
    return body
}
