package com.drateto.chat

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This is form encoding, so a space becomes "+" rather than "%20". For example, "a b" becomes
 * "a+b".
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
}

internal fun JSONArray?.toFeatureGuideSummaries(): List<FeatureGuideSummary> {
    if (this == null) return emptyList()
    val result = ArrayList<FeatureGuideSummary>(length())
    for (i in 0 until length()) {
        // Non-object entries are skipped, so the result can be shorter than the array.
        val item = optJSONObject(i) ?: continue
        result.add(item.toFeatureGuideSummary())
    }
    return result
}

internal fun JSONObject.toFeatureGuideSummary(): FeatureGuideSummary {
    return FeatureGuideSummary(
        id = optString("id"),
        type = optString("type", "feature"),
        status = optString("status").takeIf { it.isNotBlank() },
        priority = optString("priority").takeIf { it.isNotBlank() },
        title = optString("title"),
        summary = optString("summary"),
        tag = optStringOrNestedLabel("tag"),
        coverImageUrl = optString("coverImage").takeIf { it.isNotBlank() },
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
        // Blocks of unknown type, or ones rejected below, are dropped while the order of the rest
        // is kept.
        val block = optJSONObject(i)?.toFeatureGuideBlock() ?: continue
        result.add(block)
    }
    return result
}

private fun JSONObject.toFeatureGuideBlock(): FeatureGuideBlock? {
    return when (optString("type")) {
        "text" -> FeatureGuideBlock.Text(text = optString("text"))
        "image" -> {
            val url = optString("url")
            // An image without a url is dropped. Its width and height are optional.
            if (url.isBlank()) null else FeatureGuideBlock.Image(
                url = url,
                width = optNullableInt("width"),
                height = optNullableInt("height"),
            )
        }

        "video" -> {
            val url = optString("url")
            val poster = optString("poster").takeIf { it.isNotBlank() }
            // A video without durationSec is dropped even when its url is present, because this
            // return leaves the whole function, not just the branch.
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

internal fun JSONObject.toFeatureGuidePlayback(): FeatureGuidePlayback {
    return FeatureGuidePlayback(
        autoPlay = optBoolean("autoPlay", false),
        autoAdvance = optBoolean("autoAdvance", false),
    )
}

private fun JSONObject.optNullableInt(key: String): Int? {
    // Absent and explicit JSON null both give null rather than 0. A present value that can't be
    // read as a number still yields optInt's 0, while a numeric string such as "12" yields 12.
    return if (has(key) && !isNull(key)) optInt(key) else null
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val result = ArrayList<String>(length())
    for (i in 0 until length()) {
        // Blank entries are dropped.
        optString(i).takeIf { it.isNotBlank() }?.let { result.add(it) }
    }
    return result
}

// The value may be a plain string or an object; a stringified JS object counts as missing.
private fun JSONObject.optStringOrNestedLabel(key: String): String? {
    val plain = optString(key)
    // A value sent as "[object Object]" is treated as missing, so the nested-object lookup below
    // gets a chance.
    if (plain.isNotBlank() && plain != "[object Object]") return plain
    val nested = optJSONObject(key) ?: return null
    // The first non-blank field wins in this order. For {"name":"A","label":"B"} the result is
    // "B".
    return sequenceOf("label", "text", "name", "title", "value")
        .mapNotNull { field -> nested.optString(field).takeIf { it.isNotBlank() } }
        .firstOrNull()
}

fun parseCanClaimRegistrationGift(responseBody: String): Boolean? {
    return try {
        val root = JSONObject(responseBody)
        val payload = unwrapPayload(root)
        // The unwrapped payload takes precedence, and the root is only checked when the payload
        // lacks the key. A missing key in both, or unparseable input, gives null rather than
        // false.
        if (payload.has("canClaimRegistrationGift")) {
            payload.optBoolean("canClaimRegistrationGift")
        } else {
            root.takeIf { it.has("canClaimRegistrationGift") }?.optBoolean("canClaimRegistrationGift")
        }
    } catch (_: Throwable) {
        null
    }
}

internal fun parseErrorMessage(jsonStr: String?): String? {
    if (jsonStr.isNullOrBlank()) return null
    return try {
        val root = JSONObject(jsonStr)
        val payload = unwrapPayload(root)
        // "error" beats "message", and within each key the payload beats the root. Blank values
        // fall through to the next candidate.
        payload.optString("error").takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: payload.optString("message").takeIf { it.isNotBlank() }
            ?: root.optString("message").takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
}

/**
 * Unlike the other parsers here, malformed JSON is not caught and the JSONException reaches the
 * caller.
 */
@Throws(JSONException::class)
fun parseExternalPaymentConfig(jsonStr: String): ExternalPaymentConfig {
    val root = JSONObject(jsonStr)
    val unwrappedRoot = unwrapPayload(root)

    // A missing flag leaves external payment enabled.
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
                // Disabled channels are skipped, so every channel added below carries enabled =
                // true.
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
    
    // sortedBy is stable, so channels with equal sortOrder keep their array order.
    var sortedChannels = channels.sortedBy { it.sortOrder }
    // When no enabled channel remains, including when every channel is disabled, the built-in
    // channels are used instead. The returned list is therefore never empty.
    if (sortedChannels.isEmpty()) {
        sortedChannels = getDefaultExternalPaymentConfig().channels
    }

    return ExternalPaymentConfig(
        enabled = enabled,
        notice = notice,
        channels = sortedChannels
    )
}

/**
 * These are the fixed fallback settings: two channels with sortOrder 1 and 2, both enabled.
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
