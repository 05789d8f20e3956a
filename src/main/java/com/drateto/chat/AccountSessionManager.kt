/*
 * Handles the account session: it sends an SMS login code, logs in, refreshes the user and
 * entitlements from the server, logs out, and reads the stored state back. Login ends in
 * refreshSession, and refresh and logout both end in persistSessionState, which writes the token,
 * login flag, user JSON and entitlement fields into AppPreferences and then signals sessionEvents.
 * getPersistedSessionSnapshot makes no network calls; it rebuilds a snapshot from those stored
 * values by parsing the saved JSON. The top-level helpers try several alternative field names and
 * an optional wrapper object, so payloads of different shapes map onto the same fields.
 */
package com.drateto.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Only one level is unwrapped, and the wrappers are checked in a fixed order; if none of them
 * holds an object, the JSON itself is used as the payload.
 */
fun JSONObject.unwrapPayload(): JSONObject {
    return optJSONObject("data")
        ?: optJSONObject("result")
        ?: optJSONObject("user")
        ?: this
}

/**
 * A key whose trimmed value is blank does not stop the search, so an empty field falls through to
 * the next alias; if no key qualifies, the result is "".
 */
fun JSONObject.optStringByKeys(vararg keys: String): String {
    keys.forEach { key ->
        val value = optString(key).trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * The first key that is present and not JSON null decides the result, and later aliases are not
 * checked, even when that value cannot be read as a boolean (then false).
 */
fun JSONObject.optBooleanByKeys(vararg keys: String): Boolean {
    keys.forEach { key ->
        if (has(key) && !isNull(key)) {
            return optBoolean(key, false)
        }
    }
    return false
}

/**
 * Returns null only when no alias is present, so callers can apply their own default; a present
 * value that is not numeric is read as 0 instead.
 */
fun JSONObject.optIntByKeys(vararg keys: String): Int? {
    keys.forEach { key ->
        if (has(key) && !isNull(key)) {
            return optInt(key)
        }
    }
    return null
}

/**
 * Unlike the other helpers, a present key that is zero, negative or unreadable (read as 0) is
 * skipped and the next alias is tried; for example, 5 is returned as 5000.
 */
fun JSONObject.optTimestampByKeys(vararg keys: String): Long? {
    keys.forEach { key ->
        if (has(key) && !isNull(key)) {
            val value = optLong(key)
            if (value > 0) {
                // Values below 10^12 are taken as seconds and converted to milliseconds
                return if (value < 1_000_000_000_000L) value * 1000L else value
            }
        }
    }
    return null
}

/**
 * The JvmName annotations are needed because each extension compiles to the same JVM signature as
 * the plain function with the receiver as its first parameter.
 */
@JvmName("unwrapPayloadOf") fun unwrapPayload(json: JSONObject) = json.unwrapPayload()
@JvmName("optStringByKeysOf") fun optStringByKeys(json: JSONObject, vararg keys: String) = json.optStringByKeys(*keys)
@JvmName("optBooleanByKeysOf") fun optBooleanByKeys(json: JSONObject, vararg keys: String) = json.optBooleanByKeys(*keys)
@JvmName("optIntByKeysOf") fun optIntByKeys(json: JSONObject, vararg keys: String) = json.optIntByKeys(*keys)
@JvmName("optTimestampByKeysOf") fun optTimestampByKeys(json: JSONObject, vararg keys: String) = json.optTimestampByKeys(*keys)

class AccountSessionManager(
    context: Context,
    private val modelApiClient: ModelApiClient = ModelApiClient()
) {
    // Built from the application context, so only that context is kept by the manager.
    private val appPreferences = AppPreferences(context.applicationContext)

    // Lives in the companion, so every instance emits into the same flow.
    companion object {
        /** 全局会话事件流，每次会话状态持久化后发出一次通知，不重放给后来的订阅者。 */
        val sessionEvents = MutableSharedFlow<Unit>(
            extraBufferCapacity = 8
        )
    }

    // The base URL is read again on every call, so a changed setting applies to the next request.
    suspend fun sendLoginCode(phone: String) {
        val baseUrl = appPreferences.apiBaseUrl.first()
        modelApiClient.sendSmsCode(phone, appPreferences.getDeviceId(), baseUrl)
    }

    // Errors from the login call propagate before anything is stored; the phone set here as the
    // identifier is then replaced by the display name in refreshSession.
    suspend fun loginWithSms(phone: String, code: String) {
        val baseUrl = appPreferences.apiBaseUrl.first()
        val loginResult = modelApiClient.loginWithSms(phone, code, appPreferences.getDeviceId(), baseUrl)
        appPreferences.setAccessToken(loginResult.accessToken)
        appPreferences.setLoginState(true, phone)
        loginResult.canClaimRegistrationGift?.let { appPreferences.setCanClaimRegistrationGift(it) }
        refreshSession()
    }

    // A blank token skips fetchMe and requests guest entitlements by device id; any exception
    // aborts the refresh before anything is persisted.
    suspend fun refreshSession(): AccountSessionSnapshot {
        val baseUrl = appPreferences.apiBaseUrl.first()
        val accessToken = appPreferences.accessToken.first().trim()
        val deviceId = appPreferences.getDeviceId()
        val currentUser = if (accessToken.isNotBlank()) modelApiClient.fetchMe(accessToken, baseUrl) else null
        currentUser?.rawJson?.let { raw ->
            val claim = parseCanClaimRegistrationGift(raw)
            // Only an explicit true stores true; a null parse result stores false; with no user,
            // the stored flag is left as it was.
            appPreferences.setCanClaimRegistrationGift(claim == true)
        }
        val entitlements = modelApiClient.fetchEntitlements(
            accessToken = accessToken.takeIf { it.isNotBlank() },
            deviceId = deviceId,
            baseUrl = baseUrl
        )
        persistSessionState(
            accessToken = accessToken,
            isLoggedIn = accessToken.isNotBlank(),
            currentUser = currentUser,
            entitlements = entitlements
        )
        // Login state comes from the token alone, even if fetchMe returned no user; the gift flag
        // is read back after it was written.
        return AccountSessionSnapshot(
            accessToken.isNotBlank(),
            accessToken,
            currentUser,
            entitlements,
            deviceId,
            appPreferences.canClaimRegistrationGift.first()
        )
    }

    // The session is cleared first, so the guest fetch runs without a token, and a failed fetch
    // still ends logged out.
    suspend fun logout() {
        appPreferences.clearAccountSession()
        // 注销后以游客身份重新拉取权益，失败时回退到默认免费额度
        val entitlements = runCatching {
            modelApiClient.fetchEntitlements(null, appPreferences.getDeviceId(), appPreferences.apiBaseUrl.first())
        }.getOrDefault(EntitlementInfo(false, null, 10, 10, ""))
        // The fallback's empty rawJson is stored, so later persisted snapshots report entitlements
        // as null.
        persistSessionState(
            accessToken = "",
            isLoggedIn = false,
            currentUser = null,
            entitlements = entitlements
        )
    }

    // Blank stored JSON yields null fields; malformed stored JSON makes JSONObject throw, and that
    // exception propagates to the caller.
    suspend fun getPersistedSessionSnapshot(): AccountSessionSnapshot {
        val currentUser = appPreferences.currentUserJson.map { rawJson ->
            rawJson.takeIf { it.isNotBlank() }?.let(::parseCurrentUser)
        }.first()
        val entitlements = appPreferences.entitlementsJson.map { rawJson ->
            rawJson.takeIf { it.isNotBlank() }?.let(::parseEntitlements)
        }.first()
        val canClaimRegistrationGift = appPreferences.canClaimRegistrationGift.first()
        return AccountSessionSnapshot(
            appPreferences.isLoggedIn.first(),
            appPreferences.accessToken.first(),
            currentUser,
            entitlements,
            appPreferences.getDeviceId(),
            canClaimRegistrationGift
        )
    }

    // Every preference is written before the event, so subscribers that react to sessionEvents
    // read the new values.
    private suspend fun persistSessionState(
        isLoggedIn: Boolean,
        accessToken: String,
        currentUser: CurrentUser?,
        entitlements: EntitlementInfo
    ) {
        appPreferences.setAccessToken(accessToken)
        appPreferences.setLoginState(isLoggedIn, currentUser?.displayName.orEmpty())
        appPreferences.setCurrentUserJson(currentUser?.rawJson.orEmpty())
        appPreferences.setEntitlementsJson(entitlements.rawJson)
        appPreferences.setIsVip(entitlements.isVip)
        // A missing expiry is stored as 0, which never passes the current-time check in
        // AccountUiState.hasVipAccess.
        appPreferences.setVipExpireTime(entitlements.expiresAt ?: 0L)
        appPreferences.setRemainingUses(entitlements.remainingUses)
        appPreferences.setTotalFreeUses(entitlements.totalFreeUses)
        appPreferences.setShowVipValuePromo(currentUser?.showVipValuePromo == true)
        // tryEmit does not suspend; if the eight buffer slots are full because subscribers are
        // slow, this signal is dropped.
        sessionEvents.tryEmit(Unit)
    }

    // The display name falls back to the phone and then the id; for example, {"data":{"uid":"42"}}
    // yields "42". The stored rawJson is the unwrapped original.
    private fun parseCurrentUser(rawJson: String): CurrentUser {
        val json = unwrapPayload(JSONObject(rawJson))
        val id = json.optStringByKeys("id", "userId", "uid")
        val phone = json.optStringByKeys("phone", "mobile", "phoneNumber")
        val displayName = json.optStringByKeys("displayName", "nickname", "name", "username")
            .ifBlank { if (phone.isNotBlank()) phone else id }
        val showVipValuePromo = json.optBooleanByKeys(
            "showVipValuePromo",
            "showVipPromo",
            "showVipValue",
            "showVipExpirePromo"
        )
        return CurrentUser(
            id = id,
            phone = phone,
            displayName = displayName,
            showVipValuePromo = showVipValuePromo,
            rawJson = rawJson
        )
    }

    private fun parseEntitlements(rawJson: String): EntitlementInfo {
        val json = unwrapPayload(JSONObject(rawJson))
        val isVip = json.optBooleanByKeys("isVip", "vip", "pro")
        val expiresAt = json.optTimestampByKeys("expiresAt", "expireAt", "vipExpireTime", "expiredAt")
        // isVip is decided first because it picks the default: {"vip":true} with no remaining key
        // gives -1, and a non-VIP user gives 10.
        val remainingUses = json.optIntByKeys(
            "remaining",
            "remainingUses",
            "freeRemaining",
            "quotaRemaining"
        ) ?: if (isVip) -1 else 10
        val totalFreeUses = json.optIntByKeys(
            "totalFreeUses",
            "totalFree",
            "freeLimit",
            "quotaTotal"
        ) ?: 10
        return EntitlementInfo(
            isVip = isVip,
            expiresAt = expiresAt,
            remainingUses = remainingUses,
            totalFreeUses = totalFreeUses,
            rawJson = rawJson
        )
    }

}
