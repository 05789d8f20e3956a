/*
 * Wraps the app's HTTP backend: each public method builds a URL and a JSON body, sends it through
 * executeRequest, and maps the JSON reply into a typed result. Several endpoints try a "/v1" path
 * first and retry a second path when the server answers with selected HTTP codes, which callers
 * see through ApiException. Responses are read leniently: most fields are looked up under several
 * alternative keys, first in the object returned by unwrapPayload and then in the root object,
 * with defaults when all are absent. Streaming replies are exposed as cold Flows that run on the
 * IO dispatcher. Top-level helpers turn feature-guide JSON, error bodies and external payment
 * channel settings into model objects.
 */
package com.drateto.chat

import android.util.Log
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 模型API客户端
 */
class ModelApiClient {
    
    /**
     * Writes one request to the debug log. For an Authorization header only the first 10
     * characters after "Bearer " are printed, so "Bearer abcdefghijklmn" is logged as "Bearer
     * abcdefghij...". The body is logged as a 100-character preview, and a body longer than that
     * is logged again in full, so a 150-character body appears twice.
     */
    internal fun logRequestInfo(
        url: String,
        method: String,
        headers: Map<String, String>,
        requestBody: String?,
        timeout: Int
    ) {
        Log.d(TAG, "")
        Log.d(TAG, "URL: $url")
        Log.d(TAG, "Method: $method")
        Log.d(TAG, "Headers:")
        headers.forEach { (key, value) ->
            if (key.equals("Authorization", ignoreCase = true)) {
                // removePrefix leaves the value unchanged when it has no "Bearer " prefix, and
                // take(10) still caps what reaches the log.
                val masked = value.removePrefix("Bearer ").take(10)
                Log.d(TAG, "  $key: Bearer $masked...")
            } else {
                Log.d(TAG, "  $key: $value")
            }
        }
        if (requestBody != null) {
            Log.d(TAG, "Request Body : ${requestBody.take(100)}")
            if (requestBody.length > 100) {
                Log.d(TAG, "Request Body (完整): $requestBody")
            }
        }
        Log.d(TAG, "Timeout: $timeout")
        Log.d(TAG, "=====================================================")
    }

    /**
     * Logs a response's status, every header and a 200-character body preview; as in
     * logRequestInfo, a longer body is logged a second time in full.
     */
    internal fun logResponseInfo(statusCode: Int, statusMessage: String, headers: Headers, body: String) {
        Log.d(TAG, "")
        Log.d(TAG, "$statusCode")
        Log.d(TAG, "$statusMessage")
        Log.d(TAG, "")
        headers.forEach { (key, value) ->
            Log.d(TAG, "  $key: $value")
        }
        Log.d(TAG, "Response Body : ${body.take(200)}")
        if (body.length > 200) {
            Log.d(TAG, "Response Body (完整): $body")
        }
        Log.d(TAG, "=====================================================")
    }

    /**
     * Logs the exception's class name and message, then the exception itself so the stack trace
     * reaches the error log.
     */
    private fun logExceptionInfo(exception: Exception) {
        Log.e(TAG, "")
        Log.e(TAG, "${exception.javaClass.simpleName}")
        Log.e(TAG, "${exception.message}")
        Log.e(TAG, "", exception)
        Log.e(TAG, "=====================================================")
    }

    /**
     * Single choke point for network calls: moves the blocking performRequest onto Dispatchers.IO
     * and returns the response body as a string. Note that performRequest takes its arguments in a
     * different order (timeout first). Callers in this class catch ApiException from it to read
     * the HTTP status code and error body, so any change to how failures are thrown affects every
     * fallback path below.
     */
    internal suspend fun executeRequest(
        url: String,
        method: String = "GET",
        requestBody: String? = null,
        timeout: Int = 30,
        headers: Map<String, String> = emptyMap()
    ): String = withContext(Dispatchers.IO) {
        performRequest(timeout, url, headers, method, requestBody)
    }

    /**
     * Posts the device id to "/identity", adding a bearer header only for a non-blank token, and
     * builds IdentityInfo from the reply.
     */
    suspend fun fetchIdentity(
        deviceId: String,
        timeout: Int = 30,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null
    ): IdentityInfo {
        val url = "${baseUrl.trimEnd('/')}/identity"
        val bodyJson = JSONObject().apply { put("deviceId", deviceId) }
        val requestBody = bodyJson.toString()
        val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
            mapOf("Authorization" to "Bearer $it")
        } ?: emptyMap()
        val responseBody = executeRequest(url, "POST", requestBody, timeout, headers)
        val json = JSONObject(responseBody)
        val isVip = json.optBoolean("isVip", false)
        // In org.json, isNull is true both for an explicit null and for a missing key, so either
        // case yields a null expiry.
        val expiresAt = if (json.isNull("expiresAt")) null else json.optLong("expiresAt")
        // Values below 10^12 are treated as seconds and scaled to milliseconds: 1_700_000_000
        // becomes 1_700_000_000_000, while a value already in milliseconds passes through
        // unchanged.
        val expiresAtMs = expiresAt?.let { if (it < 1_000_000_000_000L) it * 1000L else it }
        val remaining = json.optInt("remaining", 0)
        val licenseKey = if (json.isNull("licenseKey")) null else json.optString("licenseKey")
        return IdentityInfo(
            isVip = isVip,
            expiresAt = expiresAtMs,
            remaining = remaining,
            licenseKey = licenseKey
        )
    }

    /**
     * Loads version information on the IO dispatcher by delegating to loadVersion.
     */
    suspend fun fetchVersion(
        baseUrl: String = "https://app.service.example"
    ): VersionInfo = withContext(Dispatchers.IO) {
        loadVersion(baseUrl)
    }

    /**
     * Loads the feature-guide home data on the IO dispatcher; the featured and recent limits are
     * passed through to loadFeatureGuidesHome unchanged.
     */
    suspend fun fetchFeatureGuidesHome(
        platform: String,
        versionCode: Int,
        featuredLimit: Int = 5,
        recentLimit: Int = 4,
        baseUrl: String = "https://app.service.example"
    ): FeatureGuidesHomeResponse = withContext(Dispatchers.IO) {
        loadFeatureGuidesHome(baseUrl, platform, versionCode, featuredLimit, recentLimit)
    }

    /**
     * Fetches one page of feature guides. Pass the previous page's nextCursor to continue; a null
     * or blank cursor requests the first page.
     */
    suspend fun fetchFeatureGuides(
        platform: String,
        versionCode: Int,
        cursor: String? = null,
        limit: Int = 20,
        baseUrl: String = "https://app.service.example"
    ): FeatureGuidesListResponse = withContext(Dispatchers.IO) {
        // Example: platform "android", versionCode 12, limit 20 and cursor "c 1" give
        // "…/feature-guides?platform=android&versionCode=12&limit=20&cursor=c+1", since form
        // encoding turns the space into "+".
        val url = buildString {
            append("${baseUrl.trimEnd('/')}/feature-guides")
            append("?platform=${urlEncode(platform)}")
            append("&versionCode=$versionCode")
            append("&limit=$limit")
            if (!cursor.isNullOrBlank()) {
                append("&cursor=${urlEncode(cursor)}")
            }
        }
        // This listing call uses a fixed 15-second timeout rather than the 30-second default used
        // elsewhere.
        val response = executeRequest(url, "GET", null, timeout = 15)
        val payload = unwrapPayload(JSONObject(response))
        // optString returns an empty string for a missing nextCursor, which ifBlank turns into
        // null, so a null cursor together with hasMore=false marks the last page.
        FeatureGuidesListResponse(
            items = payload.optJSONArray("items").toFeatureGuideSummaries(),
            nextCursor = payload.optString("nextCursor").ifBlank { null },
            hasMore = payload.optBoolean("hasMore", false)
        )
    }

    /**
     * Loads one guide's full content on the IO dispatcher through loadFeatureGuideDetail.
     */
    suspend fun fetchFeatureGuideDetail(
        featureId: String,
        platform: String,
        versionCode: Int,
        baseUrl: String = "https://app.service.example"
    ): FeatureGuideFull = withContext(Dispatchers.IO) {
        loadFeatureGuideDetail(baseUrl, featureId, platform, versionCode)
    }

    /**
     * Requests a login SMS code for the phone. The response body is ignored; any failure is logged
     * and then rethrown unchanged to the caller.
     */
    suspend fun sendSmsCode(
        phone: String,
        deviceId: String,
        baseUrl: String = "https://app.service.example"
    ) {
        val url = "${baseUrl.trimEnd('/')}/auth/sms/send-code"
        val bodyJson = JSONObject().apply {
            put("phone", phone)
            put("scene", "login")
            put("deviceId", deviceId)
            put("platform", "android")
        }
        try {
            executeRequest(url, "POST", bodyJson.toString())
        } catch (e: Exception) {
            logExceptionInfo(e)
            throw e
        }
    }

    /**
     * Records consent for the device and reports whether a registration gift can be claimed,
     * defaulting to false when the reply does not say. The raw reply is kept in rawJson.
     */
    suspend fun postConsent(
        deviceId: String,
        platform: String = "android",
        channel: String? = null,
        referrer: String? = null,
        baseUrl: String = "https://app.service.example"
    ): ConsentResponse {
        val bodyJson = JSONObject().apply {
            put("deviceId", deviceId)
            put("platform", platform)
            // Optional attribution fields are left out of the body entirely when null or blank,
            // instead of being sent as empty strings.
            if (!channel.isNullOrBlank()) put("channel", channel)
            if (!referrer.isNullOrBlank()) put("referrer", referrer)
        }
        val requestBody = bodyJson.toString()
        val primaryUrl = "${baseUrl.trimEnd('/')}/v1/app/consent"
        val fallbackUrl = "${baseUrl.trimEnd('/')}/app/consent"

        val responseBody = try {
            executeRequest(primaryUrl, "POST", requestBody, timeout = 30)
        } catch (e: ApiException) {
            // /v1 路径返回 400/404/405 时回退到不带 /v1 的路径
            if (e.code in listOf(400, 404, 405)) {
                executeRequest(fallbackUrl, "POST", requestBody, timeout = 30)
            } else {
                throw e
            }
        }

        return ConsentResponse(
            deviceId = deviceId,
            canClaimRegistrationGift = parseCanClaimRegistrationGift(responseBody) ?: false,
            rawJson = responseBody
        )
    }

    /**
     * Logs in with the SMS code. extractAccessToken throws when the reply carries no token, so a
     * successful return always holds a non-blank token; canClaimRegistrationGift may still be null
     * when the reply lacks that field.
     */
    suspend fun loginWithSms(
        phone: String,
        code: String,
        deviceId: String,
        baseUrl: String = "https://app.service.example"
    ): LoginSmsResult {
        val url = "${baseUrl.trimEnd('/')}/auth/sms/login"
        val bodyJson = JSONObject().apply {
            put("phone", phone)
            put("code", code)
            put("deviceId", deviceId)
            put("platform", "android")
        }
        val responseBody = executeRequest(url, "POST", bodyJson.toString())
        val token = extractAccessToken(responseBody)
        val canClaim = parseCanClaimRegistrationGift(responseBody)
        return LoginSmsResult(
            accessToken = token,
            canClaimRegistrationGift = canClaim,
            rawJson = responseBody
        )
    }

    /**
     * Claims the trial membership and never throws for ordinary failures: every error is folded
     * into ClaimTrialResult.Error, with the HTTP code for an ApiException and -1 for anything
     * else, including JSON parsing errors.
     */
    suspend fun claimTrial(
        accessToken: String,
        deviceId: String,
        channel: String? = null,
        referrer: String? = null,
        baseUrl: String = "https://app.service.example"
    ): ClaimTrialResult {
        return try {
            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
                if (!channel.isNullOrBlank()) put("channel", channel)
                if (!referrer.isNullOrBlank()) put("referrer", referrer)
            }
            val requestBody = bodyJson.toString()
            val headers = mapOf(
                "Authorization" to "Bearer $accessToken",
                "Content-Type" to "application/json"
            )
            val primaryUrl = "${baseUrl.trimEnd('/')}/v1/membership/claim-trial"
            val fallbackUrl = "${baseUrl.trimEnd('/')}/membership/claim-trial"

            val responseBody = try {
                executeRequest(primaryUrl, "POST", requestBody, timeout = 30, headers = headers)
            } catch (e: ApiException) {
                // /v1 路径返回 404/405 时回退到不带 /v1 的路径
                if (e.code in listOf(404, 405)) {
                    executeRequest(fallbackUrl, "POST", requestBody, timeout = 30, headers = headers)
                } else {
                    throw e
                }
            }
            val data = unwrapPayload(JSONObject(responseBody))
            // When the server sends no message, a fixed success text is used; the expiry is read
            // from "expiresAt" or "expires_at" and may end up as an empty string.
            val msg = data.optString("message").ifBlank { "成功领取 7 天体验会员" }
            val expires = data.optString("expiresAt").ifBlank {
                data.optString("expires_at")
            }
            ClaimTrialResult.Success(message = msg, expiresAt = expires, rawJson = responseBody)
        } catch (e: ApiException) {
            // The server's error body is preferred for the message; when it has no readable error
            // or message field, the exception's own message is used, then an empty string.
            val errMsg = parseErrorMessage(e.body) ?: e.message ?: ""
            ClaimTrialResult.Error(errorMessage = errMsg, code = e.code)
        } catch (e: Exception) {
            ClaimTrialResult.Error(errorMessage = e.localizedMessage ?: "", code = -1)
        }
    }

    /**
     * Loads the signed-in user's profile with a bearer token and maps it to CurrentUser, keeping
     * the raw reply.
     */
    suspend fun fetchMe(
        accessToken: String,
        baseUrl: String = "https://app.service.example"
    ): CurrentUser {
        val url = "${baseUrl.trimEnd('/')}"
        val headers = mapOf("Authorization" to "Bearer $accessToken")
        val responseBody = executeRequest(url, "GET", null, timeout = 30, headers = headers)
        val data = unwrapPayload(JSONObject(responseBody))
        val userId = optStringByKeys(data, "", "userId", "uid")
        val phone = optStringByKeys(data, "phone", "mobile", "phoneNumber")
        // The display name falls back to the phone number and then to the user id, so it is blank
        // only when all three are blank.
        val displayName = optStringByKeys(data, "displayName", "nickname", "name", "username")
            .ifBlank { phone.ifBlank { userId } }
        // optBooleanByKeys is given several alternative promo flag names to accept whichever one
        // the server sends.
        val showVip = optBooleanByKeys(
            data,
            "showVipValuePromo",
            "showVipPromo",
            "showVipValue",
            "showVipExpirePromo"
        )
        return CurrentUser(
            id = userId,
            phone = phone,
            displayName = displayName,
            showVipValuePromo = showVip,
            rawJson = responseBody
        )
    }

    /**
     * Reads the VIP state and usage quota. The token, when non-blank, is the only identifier sent
     * on the GET; without it the device id travels in the query string. On a POST retry the device
     * id is always sent in the JSON body.
     */
    suspend fun fetchEntitlements(
        accessToken: String?,
        deviceId: String,
        baseUrl: String = "https://app.service.example"
    ): EntitlementInfo {
        val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
            mapOf("Authorization" to "Bearer $it")
        } ?: emptyMap()

        val endpoint = "${baseUrl.trimEnd('/')}/entitlements"
        // 有令牌时直接 GET；无令牌时以 query 参数携带 deviceId。
        // GET 返回 400/404/405/415 时改用 POST 重试。
        val getUrl = "$endpoint?deviceId=$deviceId&platform=android"
        val postBody = JSONObject().apply {
            put("deviceId", deviceId)
            put("platform", "android")
        }.toString()

        val responseBody = try {
            if (headers.isNotEmpty()) {
                executeRequest(endpoint, "GET", null, timeout = 30, headers = headers)
            } else {
                executeRequest(getUrl, "GET", null, timeout = 30, headers = headers)
            }
        } catch (e: ApiException) {
            // The POST retry reuses the same headers, so an authenticated GET that fails with one
            // of these codes is retried as an authenticated POST.
            if (e.code in listOf(400, 404, 405, 415)) {
                executeRequest(endpoint, "POST", postBody, timeout = 30, headers = headers)
            } else {
                throw e
            }
        }
        val data = unwrapPayload(JSONObject(responseBody))
        // 兼容多种字段命名；缺少剩余次数时 VIP 记为 -1、非 VIP 记为 0。
        val isVip = optBooleanByKeys(data, "isVip", "vip", "")
        val remainingFromKeys = optIntByKeys(
            data, "remaining", "remainingUses", "freeRemaining", "quotaRemaining"
        )
        val remaining = remainingFromKeys ?: if (isVip) -1 else 0
        // When no total key is present the total defaults to 10. Example: a non-VIP reply without
        // any quota keys yields remainingUses 0 and totalFreeUses 10.
        val totalFreeUses = optIntByKeys(
            data, "totalFreeUses", "totalFree", "freeLimit", "quotaTotal"
        ) ?: 10
        val expiresAt = optTimestampByKeys(
            data, "expiresAt", "expireAt", "vipExpireTime", "expiredAt"
        )
        Log.d(TAG, "===== /entitlements 响应 =====")
        Log.d(TAG, "raw: $responseBody")
        Log.d(TAG, "parsed -> isVip=$isVip, expiresAt=$expiresAt, remainingUses=$remaining, totalFreeUses=$totalFreeUses")
        Log.d(TAG, "============================")
        return EntitlementInfo(
            isVip = isVip,
            expiresAt = expiresAt,
            remainingUses = remaining,
            totalFreeUses = totalFreeUses,
            rawJson = responseBody
        )
    }

    /**
     * Submits user feedback. Optional text fields that are null are sent as empty strings, while
     * user_id is omitted when blank.
     */
    suspend fun submitFeedback(
        request: FeedbackRequest,
        accessToken: String?,
        baseUrl: String = "https://app.service.example"
    ): FeedbackResponse {
        val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
            mapOf("Authorization" to "Bearer $it")
        } ?: emptyMap()
        val bodyJson = JSONObject().apply {
            put("feedback_type", request.feedbackType)
            put("content", request.content)
            put("contact", request.contact ?: "")
            put("device_id", request.deviceId ?: "")
            put("device_model", request.deviceModel ?: "")
            put("system_version", request.systemVersion ?: "")
            put("app_version", request.appVersion ?: "")
            put("build_number", request.buildNumber ?: "")
            put("screenshot_base64", request.screenshotBase64)
            put("log_base64", request.logBase64)
            put("allow_contact", request.allowContact)
            put("timestamp", request.timestamp ?: "")
            if (!request.userId.isNullOrBlank()) put("user_id", request.userId)
        }
        val url = "${baseUrl.trimEnd('/')}/feedback"
        // Network failures and reply parsing failures are each logged before being rethrown to the
        // caller.
        val responseBody = try {
            executeRequest(url, "POST", bodyJson.toString(), timeout = 30, headers = headers)
        } catch (e: Exception) {
            logExceptionInfo(e)
            throw e
        }
        return try {
            val root = JSONObject(responseBody)
            val data = unwrapPayload(root)
            // The success flag is read from the unwrapped payload, falling back to the root
            // object's flag and then to false.
            FeedbackResponse(success = data.optBoolean("success", root.optBoolean("success", false)))
        } catch (e: Exception) {
            logExceptionInfo(e)
            throw e
        }
    }

    /**
     * Creates a payment order for the plan and returns the signed order string the payment SDK
     * needs, together with order metadata.
     */
    suspend fun createAlipayMembershipOrder(
        accessToken: String?,
        deviceId: String,
        planId: String,
        baseUrl: String = "https://app.service.example",
        endpointPath: String = "/payments/orders/alipay-app"
    ): AlipayOrderInfo {
        val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
            mapOf("Authorization" to "Bearer $it")
        } ?: emptyMap()

        val url = "${baseUrl.trimEnd('/')}/${endpointPath.trim().trimStart('/')}"
        val bodyJson = JSONObject().apply {
            put("planId", planId)
            if (deviceId.isNotBlank()) put("deviceId", deviceId)
        }
        val responseBody = executeRequest(url, "POST", bodyJson.toString(), timeout = 30, headers = headers)
        val root = JSONObject(responseBody)
        val payload = unwrapPayload(root)
        // The order string may arrive under any of four key names, either in the payload or at the
        // root.
        val orderString = optStringByKeys(payload, "orderString", "orderInfo", "payInfo", "signedOrderString")
            .ifBlank { optStringByKeys(root, "orderString", "orderInfo", "payInfo", "signedOrderString") }
        // Without an order string no payment can be started, so the call fails with
        // IllegalStateException instead of returning a partial result.
        if (orderString.isBlank()) {
            throw IllegalStateException("")
        }

        // Each field is taken from the payload, then the root, then a default: status defaults to
        // "CREATED", the channel to a fixed channel name, and the plan id to the requested planId.
        return AlipayOrderInfo(
            orderString = orderString,
            orderId = optStringByKeys(payload, "orderId", "").ifBlank { optStringByKeys(root, "orderId", "") },
            outTradeNo = optStringByKeys(payload, "outTradeNo", "tradeNo")
                .ifBlank { optStringByKeys(root, "outTradeNo", "tradeNo") },
            orderStatus = optStringByKeys(payload, "orderStatus", "status")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "orderStatus", "status").ifBlank { "CREATED" } },
            amount = optStringByKeys(payload, "amount", "totalAmount", "price")
                .ifBlank { optStringByKeys(root, "amount", "totalAmount", "price") },
            currency = optStringByKeys(payload, "currency")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "currency").ifBlank { "" } },
            channel = optStringByKeys(payload, "channel")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "channel").ifBlank { "alipay_app" } },
            planId = optStringByKeys(payload, "planId", "plan", "")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "planId", "plan", "").ifBlank { planId } },
            orderExpireAt = optTimestampByKeys(payload, "orderExpireAt", "expireAt", "expiresAt")
                ?: optTimestampByKeys(root, "orderExpireAt", "expireAt", "expiresAt")
        )
    }

    /**
     * Polls a payment order's state. A blank order id is rejected with IllegalArgumentException
     * before any request is made.
     */
    suspend fun fetchPaymentOrderStatus(
        accessToken: String?,
        orderId: String,
        baseUrl: String = "https://app.service.example",
        endpointPath: String = "/payments/orders"
    ): PaymentOrderStatus {
        if (orderId.isBlank()) {
            throw IllegalArgumentException("")
        }

        val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
            mapOf("Authorization" to "Bearer $it")
        } ?: emptyMap()
        val normalizedPath = endpointPath.trim().trimStart('/')
        // Example: path "/payments/orders" and order id " 42 " give "…/payments/orders/42".
        val url = "${baseUrl.trimEnd('/')}/$normalizedPath/${orderId.trim()}"
        val responseBody = executeRequest(url, "GET", null, timeout = 30, headers = headers)
        val root = JSONObject(responseBody)
        val payload = unwrapPayload(root)

        // Only some fields fall back to the root object; status, plan, amount, paid time and
        // expiry are read from the payload alone, and a blank status is returned as is. The order
        // id falls back to the id that was requested.
        return PaymentOrderStatus(
            orderId = optStringByKeys(payload, "orderId", "").ifBlank { optStringByKeys(root, "orderId", "").ifBlank { orderId } },
            outTradeNo = optStringByKeys(payload, "outTradeNo", "tradeNo")
                .ifBlank { optStringByKeys(root, "outTradeNo", "tradeNo") },
            orderStatus = optStringByKeys(payload, "orderStatus", "status"),
            planId = optStringByKeys(payload, "planId", "plan", ""),
            amount = optStringByKeys(payload, "amount", "totalAmount", "price"),
            channel = optStringByKeys(payload, "channel")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "channel").ifBlank { "alipay_app" } },
            currency = optStringByKeys(payload, "currency")
                .let { if (it.isNotBlank()) it else optStringByKeys(root, "currency").ifBlank { "" } },
            paidAt = optTimestampByKeys(payload, "paidAt"),
            orderExpireAt = optTimestampByKeys(payload, "orderExpireAt", "expireAt", "expiresAt"),
            rawJson = responseBody
        )
    }

    /**
     * Loads the external payment channel configuration on the IO dispatcher through
     * loadExternalPaymentChannels.
     */
    suspend fun fetchExternalPaymentChannels(
        platform: String = "android",
        versionCode: Int = 1,
        baseUrl: String = "https://app.service.example"
    ): ExternalPaymentConfig = withContext(Dispatchers.IO) {
        loadExternalPaymentChannels(baseUrl, platform, versionCode)
    }

    /**
     * Keys are tried in order; for each key the payload is checked before the top-level object, so
     * a top-level "accessToken" wins over a payload "token".
     */
    private fun extractAccessToken(responseBody: String): String {
        val payload = unwrapPayload(JSONObject(responseBody))
        val keys = listOf("accessToken", "token", "access_token")
        for (k in keys) {
            val v = payload.optString(k)
            if (v.isNotBlank()) return v
            val vTop = JSONObject(responseBody).optString(k)
            if (vTop.isNotBlank()) return vTop
        }
        // Reaching this line means no key held a non-blank token in either place.
        throw IllegalStateException("登录成功但未返回 accessToken")
    }
    
    /**
     * 调用模型API生成回复
     */
    suspend fun generateReply(
        deviceId: String,
        messages: String,
        timeout: Int = 30,
        userGender: String = "UNKNOWN",
        relation: String = "",
        background: String = "",
        timeStr: String,
        baseUrl: String = "https://app.service.example"
    ): String {
        // Posts the chat context to the base URL itself and returns the raw response body. The
        // productId is a fixed value, and background is omitted when blank.
        try {
            val url = baseUrl.trimEnd('/')
            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
                put("productId", "DRATETO")
                put("messages", messages)
                put("config", JSONObject().apply {
                    put("userGender", userGender)
                    put("relation", relation)
                    if (background.isNotBlank()) put("background", background)
                    put("timeStr", timeStr)
                })
            }
            val requestBody = bodyJson.toString()
            
            return executeRequest(
                url = url,
                method = "POST",
                requestBody = requestBody,
                timeout = timeout
            )
        } catch (e: Exception) {
            logExceptionInfo(e)
            // Every failure is logged and rethrown as a plain Exception whose message adds a
            // prefix to the original and which keeps the original as its cause.
            throw Exception("生成回复失败: ${e.message}", e)
        }
    }
    
    /**
     * 调用流式模型API生成回复
     */
    fun streamReply(
        deviceId: String,
        messages: String,
        timeout: Int = 30,
        userGender: String = "UNKNOWN",
        relation: String = "",
        background: String = "",
        timeStr: String,
        baseUrl: String = "https://app.service.example",
        onFreeRemaining: (String) -> Unit = {}
    ): Flow<String> = flow {
        // Inside the flow builder, this is the FlowCollector, so the call goes to the
        // collector-side streamReply, which emits the stream's chunks. Its free-remaining values
        // are nullable and reach onFreeRemaining only when non-null; flowOn moves the whole stream
        // onto the IO dispatcher.
        this.streamReply(
            baseUrl,
            timeout,
            deviceId,
            messages,
            userGender,
            relation,
            background,
            timeStr
        ) { it?.let(onFreeRemaining) }
    }.flowOn(Dispatchers.IO)

    /**
     * 图片聊天回复（v2/session 接口），scene 和 stage 由 relation 推导
     */
    suspend fun generateImageChatReply(
        deviceId: String,
        messages: String,
        imageBase64: String,
        timeout: Int = 30,
        userGender: String = "UNKNOWN",
        relation: String = "",
        background: String = "",
        timeStr: String,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null
    ): String {
        // Sends the text and optional image to "/v2/session" in a single non-streaming call and
        // returns the raw body; failures are wrapped the same way as in generateReply.
        try {
            val url = "${baseUrl.trimEnd('/')}/v2/session"
            
            // 空图片传 null，否则确保 imageBase64 是 data URL 格式
            val imageUrl = if (imageBase64.isBlank()) {
                // Examples: a raw "abc" becomes "data:image/jpeg;base64,abc", while a value that
                // already starts with "data:image/png" is sent unchanged.
                null
            } else if (imageBase64.startsWith("data:image/")) {
                imageBase64
            } else {
                "data:image/jpeg;base64,$imageBase64"
            }

            // 根据 relation 自动填充 scene 和 stage
            val mapping = mapRelationshipToSceneAndStage(relation)
            
            val bodyJson = JSONObject().apply {
                put("context", messages)
                put("scene", mapping.scene)
                put("stage", mapping.stage)
                // JSONObject.NULL is used so the keys are still sent with an explicit JSON null;
                // put with a Kotlin null would drop the key instead.
                put("imageBase64", imageUrl ?: JSONObject.NULL)
                put("sessionId", JSONObject.NULL)
                put("task_id", JSONObject.NULL)
            }
            
            val requestBody = bodyJson.toString()
            
            val headers = accessToken?.takeIf { it.isNotBlank() }?.let {
                mapOf("Authorization" to "Bearer $it")
            } ?: emptyMap()
            
            return executeRequest(
                url = url,
                method = "POST",
                requestBody = requestBody,
                timeout = timeout,
                headers = headers
            )
        } catch (e: Exception) {
            logExceptionInfo(e)
            throw Exception("生成回复失败: ${e.message}", e)
        }
    }

    /**
     * 流式图片聊天回复，scene 和 stage 由 relation 推导，请求转发给 streamV2Session
     */
    fun streamImageChatReply(
        deviceId: String,
        messages: String,
        imageBase64: String?,
        sessionId: String? = null,
        timeout: Int = 30,
        userGender: String = "UNKNOWN",
        relation: String = "",
        background: String = "",
        timeStr: String,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null,
        onFreeRemaining: (String) -> Unit = {}
    ): Flow<String> {
        // 根据 relation 自动填充 scene 和 stage
        val mapping = mapRelationshipToSceneAndStage(relation)
        // 使用 messages 作为用户输入文本，如果为空则使用 background
        val userText = if (messages.isNotBlank()) messages else background
        
        // deviceId is forwarded as userAccount; the flow itself is built by streamV2Session.
        return streamV2Session(
            userAccount = deviceId,
            context = userText,
            scene = mapping.scene,
            stage = mapping.stage,
            imageBase64 = imageBase64,
            sessionId = sessionId,
            timeout = timeout,
            baseUrl = baseUrl,
            accessToken = accessToken,
            onFreeRemaining = onFreeRemaining
        )
    }

    /**
     * Sends a screenshot for analysis and converts the reply into the conversation shown in it.
     */
    suspend fun analyzeScreenshot(
        deviceId: String,
        imageBase64: String,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null
    ): ScreenshotAnalysisResult {
        val url = "${baseUrl.trimEnd('/')}/v1/analyze-screenshot"
        
        val bodyJson = JSONObject().apply {
            put("deviceId", deviceId)
            put("imageBase64", imageBase64)
        }
        
        val headers = accessToken?.takeIf { it.isNotBlank() }?.let { token ->
            mapOf("Authorization" to "Bearer $token")
        } ?: emptyMap()
        
        // Unlike most calls, this one does not catch anything, so request and JSON errors reach
        // the caller directly.
        val responseBody = executeRequest(
            url = url,
            method = "POST",
            requestBody = bodyJson.toString(),
            timeout = 30,
            headers = headers
        )
        
        val root = JSONObject(responseBody)
        val data = root.optJSONObject("data")

        // Each field is read from the root first; the value under "data" is used only as the
        // default passed to the root lookup, so a key present at the root always wins.
        val isChatPage = root.optBoolean("is_chat_page", false)
        val shouldUseMemory = root.optBoolean(
            "should_use_memory",
            data?.optBoolean("should_use_memory") ?: false
        )
        val contactName = root.optString(
            "contact_name",
            data?.optString("contact_name") ?: ""
        )

        // Six lookups are tried in order, the snake_case, camelCase and short names at the root
        // and then under data; the first non-blank value wins, and otherwise the result is an
        // empty string.
        val conversationSummary =
            root.optString("conversation_summary").ifBlank { null }
                ?: data?.optString("conversation_summary")?.ifBlank { null }
                ?: root.optString("conversationSummary").ifBlank { null }
                ?: data?.optString("conversationSummary")?.ifBlank { null }
                ?: root.optString("summary").ifBlank { null }
                ?: data?.optString("summary")
                ?: ""

        val messagesArray = root.optJSONArray("messages")
            ?: data?.optJSONArray("messages")

        val messages = mutableListOf<WeChatMessage>()
        if (messagesArray != null) {
            for (i in 0 until messagesArray.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // parse.
                val msgObj = messagesArray.optJSONObject(i) ?: continue
                val sender = msgObj.optString("sender")
                val text = msgObj.optString("text")

                // The sender is compared case-insensitively: "other" or "Other" becomes an Other
                // entry attributed to contactName, while any unlisted sender becomes a System
                // entry.
                val position = when (sender.lowercase()) {
                    "" -> ""
                    "other" -> "Other"
                    else -> "System"
                }

                val from = when (position) {
                    "" -> ""
                    "Other" -> contactName
                    else -> "System"
                }

                // System entries are typed as TIME markers, and every other entry is a TEXT
                // message.
                val type = if (position == "System") MsgType.TIME else MsgType.TEXT

                messages.add(WeChatMessage(type, position, from, text))
            }
        }

        return ScreenshotAnalysisResult(
            isChatPage = isChatPage,
            shouldUseMemory = shouldUseMemory,
            contactName = contactName,
            messages = messages,
            conversationSummary = conversationSummary
        )
    }

    /**
     * Result of analyzeScreenshot; messages keep the order in which the server listed them.
     */
    data class ScreenshotAnalysisResult(
        val isChatPage: Boolean,
        val shouldUseMemory: Boolean,
        val contactName: String,
        val messages: List<WeChatMessage>,
        val conversationSummary: String = ""
    )
    
    /**
     * 流式图像理解
     */
    fun streamVisionUnderstanding(
        imageBase64: String,
        deviceId: String? = null,
        timeout: Int = 30,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null
    ): Flow<String> = flow { this.streamVisionUnderstanding(baseUrl, imageBase64, timeout, accessToken) }.flowOn(Dispatchers.IO)
    
    /**
     * Runs the v2 session stream on the IO dispatcher by delegating to the collector-side
     * streamV2Session; non-null free-remaining values are forwarded to onFreeRemaining.
     */
    fun streamV2Session(
        userAccount: String? = null,
        context: String,
        scene: String,
        stage: String,
        imageBase64: String? = null,
        sessionId: String? = null,
        timeout: Int = 30,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null,
        onFreeRemaining: (String) -> Unit = {}
    ): Flow<String> = flow { this.streamV2Session(baseUrl, imageBase64, timeout, accessToken, context, scene, stage, sessionId) { it?.let(onFreeRemaining) } }.flowOn(Dispatchers.IO)
    
    /**
     * 提交记忆提取任务
     * @return 任务 ID
     */
    suspend fun extractMemory(
        contactId: String,
        profile: JSONObject,
        memories: List<String>,
        recentContext: JSONObject,
        hooks: JSONArray,
        history: String,
        currentTime: String? = null,
        deviceId: String? = null,
        baseUrl: String = "https://app.service.example",
        accessToken: String? = null
    ): String {
        // Submits a memory extraction job for one contact and returns its task id, which is empty
        // when the reply has neither "task_id" nor "taskId".
        val url = "${baseUrl.trimEnd('/')}/v1/extract-memory"
        val jsonBody = JSONObject().apply {
            put("contactId", contactId)
            put("profile", profile)
            put("memories", JSONArray(memories))
            put("recentContext", recentContext)
            put("hooks", hooks)
            put("history", history)
            
            // 使用传入的当前时间，如果未传入则使用系统当前时间
            val finalCurrentTime = if (!currentTime.isNullOrBlank()) {
                currentTime
            } else {
                // SimpleDateFormat uses the device's default time zone here; the CHINA locale only
                // fixes the formatting rules.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            }
            put("currentTime", finalCurrentTime)
        }
        
        val headers = mutableMapOf<String, String>()
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        
        return try {
            val responseBody = executeRequest(
                url = url,
                method = "POST",
                requestBody = jsonBody.toString(),
                timeout = 30,
                headers = headers
            )
            val json = JSONObject(responseBody)
            json.optString("task_id", json.optString("taskId", ""))
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // 命中以下错误信息时不抛出异常，返回 "pending_existing" 视为已有任务
            if (msg.contains("") || 
                msg.contains("") || 
                msg.contains("pending") ||
                msg.contains("400") || 
                msg.contains("409")) {
                // Returning the "pending_existing" sentinel instead of throwing lets callers treat
                // a duplicate or busy submission as a job that is already running.
                Log.w(TAG, "[EXTRACT-MEMORY] Server returned busy/duplicate task error: $msg. Treating as pending existing task.")
                "pending_existing"
            } else {
                throw e
            }
        }
    }

    /**
     * Reports a trial-expiry event with usage counts on the IO dispatcher and returns the Boolean
     * produced by sendTrialExpiredEvent.
     */
    suspend fun postTrialExpiredEvent(
        event: String,
        durationMs: Long,
        analyzedChatCount: Int,
        memoryCount: Int,
        reminderCount: Int,
        accessToken: String? = null,
        baseUrl: String = "https://app.service.example"
    ): Boolean = withContext(Dispatchers.IO) {
        sendTrialExpiredEvent(baseUrl, accessToken, event, durationMs, analyzedChatCount, memoryCount, reminderCount)
    }

    /**
     * Status of one extraction task plus its memory JSON, or null when none is available.
     */
    data class MemoryTaskStatusResult(
        val status: String,
        val data: JSONObject?
    )

    /**
     * 查询记忆提取任务列表
     */
    suspend fun getMemoryTasks(
        accessToken: String? = null,
        baseUrl: String = "https://app.service.example"
    ): List<MemoryTaskItemResult> {
        /**
         * Lists memory tasks. Callers cannot tell "no tasks" from a failure, because every error
         * path returns an empty list.
         */
        val headers = mutableMapOf<String, String>()
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        try {
            val urlWithV1 = "${baseUrl.trimEnd('/')}/v1/memory/tasks"
            val responseBody = executeRequest(
                url = urlWithV1,
                method = "GET",
                requestBody = null,
                timeout = 15,
                headers = headers
            )
            return parseMemoryTasksResponse(responseBody)
        } catch (e: ApiException) {
            Log.w(TAG, "[MEMORY-TASKS] API exception code=${e.code}, msg=${e.message}")
            // Only a 404 from the "/v1" path triggers the retry without "/v1"; any other API error
            // gives an empty list at once.
            if (e.code == 404) {
                val urlWithoutV1 = "${baseUrl.trimEnd('/')}/memory/tasks"
                try {
                    val responseBody = executeRequest(
                        url = urlWithoutV1,
                        method = "GET",
                        requestBody = null,
                        timeout = 15,
                        headers = headers
                    )
                    return parseMemoryTasksResponse(responseBody)
                } catch (e2: Exception) {
                    Log.e(TAG, "[MEMORY-TASKS] Fallback /memory/tasks call failed", e2)
                    return emptyList()
                }
            }
            return emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "[MEMORY-TASKS] Error fetching memory tasks", e)
            return emptyList()
        }
    }

    /**
     * One task entry; contactId is null when the server sent none, and memory is null when the
     * entry carries no memory data.
     */
    data class MemoryTaskItemResult(
        val contactId: String?,
        val status: String,
        val memory: JSONObject?
    )

    /**
     * Accepts either a bare JSON array or an object that holds the array under "tasks", "data" or
     * "items", checked in that order; any other shape yields an empty list.
     */
    private fun parseMemoryTasksResponse(responseBody: String): List<MemoryTaskItemResult> {
        val list = mutableListOf<MemoryTaskItemResult>()
        val trimmed = responseBody.trim()
        val arr = if (trimmed.startsWith("[")) {
            JSONArray(trimmed)
        } else {
            val root = JSONObject(trimmed)
            root.optJSONArray("tasks") ?: root.optJSONArray("data") ?: root.optJSONArray("items")
        }

        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // "contactId" wins over "contact_id", and a blank result becomes null.
                val contactId = item.optString("contactId", item.optString("contact_id", "")).takeIf { it.isNotBlank() }
                val status = item.optString("status", "failed")
                
                // When the entry has no nested "memory" or "data" object but carries "profile" or
                // "memories" itself, the entry is used as the memory.
                val memory = item.optJSONObject("memory") 
                    ?: item.optJSONObject("data")
                    ?: if (item.has("profile") || item.has("memories")) item else null

                list.add(MemoryTaskItemResult(contactId, status, memory))
            }
        }
        return list
    }

    /**
     * 查询记忆提取任务结果
     */
    suspend fun getMemoryTaskStatus(
        taskId: String,
        accessToken: String? = null,
        baseUrl: String = "https://app.service.example"
    ): MemoryTaskStatusResult {
        // getMemoryTasks never throws, so a failed listing simply continues to the single-task
        // lookup.
        val allTasks = getMemoryTasks(accessToken, baseUrl)
        val matched = allTasks.firstOrNull { it.contactId == taskId }
        if (matched != null) {
            return MemoryTaskStatusResult(status = matched.status, data = matched.memory)
        }

        val url = "${baseUrl.trimEnd('/')}/v1/memory/tasks/$taskId"
        val headers = mutableMapOf<String, String>()
        if (!accessToken.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        return try {
            val responseBody = executeRequest(
                url = url,
                method = "GET",
                requestBody = null,
                timeout = 15,
                headers = headers
            )
            val json = JSONObject(responseBody)
            // The data falls back from "data" to "memory" to the whole reply, so it is never null
            // on a successful response.
            MemoryTaskStatusResult(
                status = json.optString("status", "failed"),
                data = json.optJSONObject("data") ?: json.optJSONObject("memory") ?: json
            )
        } catch (e: ApiException) {
            Log.w(TAG, "[MEMORY-TASK-STATUS] API exception code=${e.code}, msg=${e.message}")
            // A 404 maps to "not_found" so callers can tell a missing task from other failures,
            // which all map to "failed".
            if (e.code == 404) {
                MemoryTaskStatusResult(status = "not_found", data = null)
            } else {
                MemoryTaskStatusResult(status = "failed", data = null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[MEMORY-TASK-STATUS] Error fetching task status", e)
            MemoryTaskStatusResult(status = "failed", data = null)
        }
    }
    
    /**
     * Carries the HTTP status code and the raw error body; claimTrial passes body to
     * parseErrorMessage to extract the server's message.
     */
    class ApiException(val code: Int, message: String, val body: String) : Exception(message)

    companion object {
        private const val TAG = "ModelApiClient"
    }
    
}

internal fun String.urlEncode(): String {
    // URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
    return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
}

/**
 * Both this function and the String.urlEncode extension would compile to the same static method
 * signature urlEncode(String); the JvmName keeps the two JVM names apart.
 */
@JvmName("urlEncodeOf") internal fun urlEncode(value: String) = value.urlEncode()

/**
 * Maps an optional array of guide objects; null gives an empty list, and non-object entries are
 * skipped, so the result can be shorter than the array.
 */
internal fun JSONArray?.toFeatureGuideSummaries(): List<FeatureGuideSummary> {
    if (this == null) return emptyList()
    val result = ArrayList<FeatureGuideSummary>(length())
    for (i in 0 until length()) {
        val item = optJSONObject(i) ?: continue
        result.add(item.toFeatureGuideSummary())
    }
    return result
}

internal fun JSONObject.toFeatureGuideSummary(): FeatureGuideSummary {
    // Optional text fields turn blank values into null, type defaults to "feature", and nested
    // objects that are absent stay null.
    return FeatureGuideSummary(
        id = optString("id"),
        type = optString("type", "feature"),
        status = optString("status").takeIf { it.isNotBlank() },
        priority = optString("priority").takeIf { it.isNotBlank() },
        title = optString("title"),
        summary = optString("summary"),
        tag = optStringOrNestedLabel("tag"),
        coverImage = optString("coverImage").takeIf { it.isNotBlank() },
        icon = optJSONObject("icon")?.toFeatureGuideIcon(),
        action = optJSONObject("action")?.toFeatureGuideAction(),
        displayStyle = optJSONObject("displayStyle")?.toFeatureGuideDisplayStyle(),
        mediaSummary = optJSONObject("mediaSummary")?.toFeatureGuideMediaSummary(),
        displayScope = optStringOrNestedLabel("displayScope"),
        sortOrder = optNullableInt("sortOrder"),
        publishedAt = optString("publishedAt").takeIf { it.isNotBlank() },
        targetPlatforms = optJSONArray("targetPlatforms").toStringList(),
        minVersionCode = optNullableInt("minVersionCode"),
        maxVersionCode = optNullableInt("maxVersionCode"),
        startAt = optString("startAt").takeIf { it.isNotBlank() },
        endAt = optString("endAt").takeIf { it.isNotBlank() },
        dismissPolicy = optJSONObject("dismissPolicy")?.toFeatureGuideDismissPolicy(),
    )
}

private fun JSONObject.toFeatureGuideIcon(): FeatureGuideIcon {
    return FeatureGuideIcon(
        type = optString("type"),
        key = optString("key").takeIf { it.isNotBlank() },
        url = optString("url").takeIf { it.isNotBlank() },
        tintColor = optString("tintColor").takeIf { it.isNotBlank() },
        backgroundColor = optString("backgroundColor").takeIf { it.isNotBlank() },
    )
}

private fun JSONObject.toFeatureGuideAction(): FeatureGuideAction {
    return FeatureGuideAction(
        label = optString("label"),
        type = optString("type"),
    )
}

private fun JSONObject.toFeatureGuideDisplayStyle(): FeatureGuideDisplayStyle {
    return FeatureGuideDisplayStyle(
        home = optString("home").takeIf { it.isNotBlank() },
        detail = optString("detail").takeIf { it.isNotBlank() },
    )
}

private fun JSONObject.toFeatureGuideMediaSummary(): FeatureGuideMediaSummary {
    return FeatureGuideMediaSummary(
        hasVideo = optBoolean("hasVideo", false),
        videoCount = optInt("videoCount", 0),
        coverType = optString("coverType").takeIf { it.isNotBlank() },
    )
}

private fun JSONObject.toFeatureGuideDismissPolicy(): FeatureGuideDismissPolicy {
    return FeatureGuideDismissPolicy(
        mode = optString("mode").takeIf { it.isNotBlank() },
    )
}

/**
 * The mode defaults to "mixed" when absent; blocks that cannot be parsed are dropped.
 */
internal fun JSONObject.toFeatureGuideDetail(): FeatureGuideDetail {
    return FeatureGuideDetail(
        mode = optString("mode", "mixed"),
        blocks = optJSONArray("blocks").toFeatureGuideBlocks(),
    )
}

private fun JSONArray?.toFeatureGuideBlocks(): List<FeatureGuideBlock> {
    if (this == null) return emptyList()
    val result = ArrayList<FeatureGuideBlock>(length())
    for (i in 0 until length()) {
        // toFeatureGuideBlock returns null for unsupported or incomplete blocks, and continue
        // drops those blocks.
        val block = optJSONObject(i)?.toFeatureGuideBlock() ?: continue
        result.add(block)
    }
    return result
}

private fun JSONObject.toFeatureGuideBlock(): FeatureGuideBlock? {
    // Only "text", "image" and "video" blocks are kept; any other type maps to null.
    return when (optString("type")) {
        "text" -> FeatureGuideBlock.Text(text = optString("text"))
        "image" -> {
            val url = optString("url")
            // An image block without a URL is dropped, while its width and height are optional.
            if (url.isBlank()) null else FeatureGuideBlock.Image(
                url = url,
                width = optNullableInt("width"),
                height = optNullableInt("height"),
            )
        }

        "video" -> {
            val url = optString("url")
            val poster = optString("poster").takeIf { it.isNotBlank() }
            // A video needs both a duration and a URL; a missing duration exits before the URL is
            // checked.
            val durationSec = optNullableInt("durationSec") ?: return null
            if (url.isBlank()) {
                null
            } else {
                FeatureGuideBlock.Video(
                    url = url,
                    poster = poster,
                    title = optString("title").takeIf { it.isNotBlank() },
                    durationSec = durationSec,
                    width = optNullableInt("width"),
                    height = optNullableInt("height"),
                )
            }
        }

        else -> null
    }
}

/**
 * Both playback flags default to false when absent.
 */
internal fun JSONObject.toFeatureGuidePlayback(): FeatureGuidePlayback {
    return FeatureGuidePlayback(
        autoPlay = optBoolean("autoPlay", false),
        autoAdvance = optBoolean("autoAdvance", false),
    )
}

private fun JSONObject.optNullableInt(key: String): Int? {
    // A missing key or JSON null gives null; otherwise optInt coerces the value, so a numeric
    // string "12" gives 12 and a non-numeric value gives 0.
    return if (has(key) && !isNull(key)) optInt(key) else null
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val result = ArrayList<String>(length())
    for (i in 0 until length()) {
        // Blank entries are dropped, and non-string entries are converted to their string form.
        optString(i).takeIf { it.isNotBlank() }?.let { result.add(it) }
    }
    return result
}

// The value may be a plain string or an object; a stringified JS object counts as missing.
private fun JSONObject.optStringOrNestedLabel(key: String): String? {
    val plain = optString(key)
    // An object, or a value sent as "[object Object]", goes to the nested-object lookup below.
    if (plain.isNotBlank() && plain != "[object Object]" && optJSONObject(key) == null) return plain
    val nested = optJSONObject(key) ?: return null
    // Example: {"tag":{"name":"New"}} yields "New"; the fields are tried in this order, and the
    // first non-blank one wins.
    return sequenceOf("label", "text", "name", "title", "value")
        .mapNotNull { field -> nested.optString(field).takeIf { it.isNotBlank() } }
        .firstOrNull()
}

/**
 * Returns the gift flag from the unwrapped payload, or else from the root object. It returns null
 * when neither contains the key or when the body is not valid JSON, so callers decide the default
 * themselves.
 */
fun parseCanClaimRegistrationGift(responseBody: String): Boolean? {
    return try {
        val root = JSONObject(responseBody)
        val payload = unwrapPayload(root)
        if (payload.has("canClaimRegistrationGift")) {
            payload.optBoolean("canClaimRegistrationGift")
        } else {
            root.takeIf { it.has("canClaimRegistrationGift") }?.optBoolean("canClaimRegistrationGift")
        }
    } catch (_: Throwable) {
        null
    }
}

/**
 * Pulls a readable error text from an error body, trying payload "error", root "error", payload
 * "message" and then root "message". Null, blank or non-JSON input gives null.
 */
internal fun parseErrorMessage(jsonStr: String?): String? {
    if (jsonStr.isNullOrBlank()) return null
    return try {
        val root = JSONObject(jsonStr)
        val payload = unwrapPayload(root)
        payload.optString("error").takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: payload.optString("message").takeIf { it.isNotBlank() }
            ?: root.optString("message").takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
}

/**
 * Parses the external payment settings. Invalid JSON at the root throws JSONException, while
 * missing fields fall back to defaults: enabled true, no notice, and jump mode "schema_preferred".
 */
@Throws(JSONException::class)
fun parseExternalPaymentConfig(jsonStr: String): ExternalPaymentConfig {
    val root = JSONObject(jsonStr)
    val unwrappedRoot = unwrapPayload(root)

    val enabled = unwrappedRoot.optBoolean("enabled", true)
    
    val noticeObj = unwrappedRoot.optJSONObject("notice")
    val notice = if (noticeObj != null) {
        ExternalPaymentNotice(
            title = noticeObj.optString("title", ""),
            content = noticeObj.optString("content", ""),
            tipText = noticeObj.optStringByKeys("tip_text", "tipText")
        )
    } else null

    val channelsArray = unwrappedRoot.optJSONArray("channels")
    val channels = mutableListOf<ExternalPaymentChannel>()
    
    if (channelsArray != null) {
        for (i in 0 until channelsArray.length()) {
            val c = channelsArray.optJSONObject(i)
            if (c != null) {
                val channelEnabled = c.optBoolean("enabled", true)
                // Disabled channels are dropped here, so every channel in the result has enabled
                // set to true.
                if (!channelEnabled) continue
                
                channels.add(
                    ExternalPaymentChannel(
                        id = c.optString("id", ""),
                        name = c.optString("name", ""),
                        platformType = c.optStringByKeys("platform_type", "platformType"),
                        iconUrl = c.optStringByKeys("icon_url", "iconUrl"),
                        title = c.optString("title", ""),
                        subtitle = c.optString("subtitle", ""),
                        badge = c.optString("badge").takeIf { it.isNotBlank() },
                        jumpMode = c.optStringByKeys("jump_mode", "jumpMode").ifBlank { "schema_preferred" },
                        packageName = c.optStringByKeys("package_name", "packageName").takeIf { it.isNotBlank() },
                        deepLinkUrl = c.optStringByKeys("deep_link_url", "deepLinkUrl").takeIf { it.isNotBlank() },
                        webUrl = c.optStringByKeys("web_url", "webUrl").takeIf { it.isNotBlank() },
                        copyCommand = c.optStringByKeys("copy_command", "copyCommand").takeIf { it.isNotBlank() },
                        sortOrder = c.optInt("sort_order", i + 1),
                        enabled = channelEnabled
                    )
                )
            }
        }
    }
    
    // sortedBy is stable, so channels with equal sortOrder keep the order in which they appear in
    // the array.
    var sortedChannels = channels.sortedBy { it.sortOrder }
    if (sortedChannels.isEmpty()) {
        // When no enabled channels remain, the built-in channels are used instead, but the
        // server's enabled flag and notice are still kept.
        sortedChannels = getDefaultExternalPaymentConfig().channels
    }

    return ExternalPaymentConfig(
        enabled = enabled,
        notice = notice,
        channels = sortedChannels
    )
}

/**
 * Built-in fallback configuration with a maintenance notice and two preset channels ordered 1 and
 * 2, used whenever the server supplies no usable channel.
 */
fun getDefaultExternalPaymentConfig(): ExternalPaymentConfig {
    return ExternalPaymentConfig(
        enabled = true,
        notice = ExternalPaymentNotice(
            title = "官方充值通道维护通知",
            content = "当前安卓直连支付系统升级维护中，请选择下方第三方合作官方旗舰店完成购买。购买成功后权益将自动同步至当前账号。",
            tipText = "由于系统维护，暂支持通过官方旗舰店开通。点击按钮将自动为您打开对应的 App 页面。"
        ),
        channels = listOf(
            ExternalPaymentChannel(
                id = "taobao_official",
                name = "淘宝官方旗舰店",
                platformType = "taobao",
                iconUrl = "https://img.alicdn.com/tfs/TB1_rX4kY1YBuNjSfsxXXbflXXa-200-200.png",
                title = "淘宝 App 快捷唤起",
                subtitle = "支持支付宝 / 花呗 / 信用卡支付",
                badge = "推荐",
                jumpMode = "schema_preferred",
                packageName = "com.taobao.taobao",
                deepLinkUrl = "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=100001",
                webUrl = "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=100001",
                copyCommand = null,
                sortOrder = 1,
                enabled = true
            ),
            ExternalPaymentChannel(
                id = "jd_official",
                name = "京东自营旗舰店",
                platformType = "jd",
                iconUrl = "https://img10.360buyimg.com/img/jfs/t1/148671/34/11186/6763/5f854619E63d358be/44917926b42dd744.png",
                title = "京东 App 快捷唤起",
                subtitle = "支持微信支付 / 京东白条",
                badge = "极速到账",
                jumpMode = "schema_preferred",
                packageName = "com.jingdong.app.mall",
                deepLinkUrl = "openapp.jdmall://virtual?params={\"category\":\"jump\",\"des\":\"m\",\"url\":\"https://item.m.jd.com/product/100001.html\"}",
                webUrl = "https://item.m.jd.com/product/100001.html",
                copyCommand = null,
                sortOrder = 2,
                enabled = true
            )
        )
    )
}
