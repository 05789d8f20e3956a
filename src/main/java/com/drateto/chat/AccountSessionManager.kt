package com.drateto.chat

import org.json.JSONObject

/**
 * Takes the first of "data", "result" or "user" that holds an object. Otherwise it returns the
 * object itself, so callers can read fields from wrapped and bare responses alike.
 */
fun JSONObject.unwrapPayload(): JSONObject {
    return optJSONObject("data")
        ?: optJSONObject("result")
        ?: optJSONObject("user")
        ?: this
}

/**
 * Blank or whitespace-only values fall through to the next key. Returns an empty string when no
 * key has text.
 */
fun JSONObject.optStringByKeys(vararg keys: String): String {
    keys.forEach { key ->
        val value = optString(key).trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * The first present, non-null key decides, even when it yields false.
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
 * Returns null when no key is present, which keeps a missing key apart from a real zero.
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
 * Zero and negative values fall through to the next key. For example, 1_700_000_000 becomes
 * 1_700_000_000_000 milliseconds.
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
