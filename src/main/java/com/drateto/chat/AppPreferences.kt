/*
 * Keeps app settings, account and quota state, update notices and per-contact caches in one
 * Preferences DataStore named app_settings. Each value is exposed as a Flow that substitutes a
 * default when its key is absent, and is written by suspend setters that each run a single edit
 * transaction. Fixed keys live in the companion object, while per-contact and per-task entries
 * build their key names at call time from a prefix plus a raw contact name, a normalized contact
 * name or a task id. getEffectiveSceneAndStage also consults the contact database and then the
 * stored relation, and maps the chosen label with mapRelationshipToSceneAndStage. The clear
 * methods remove groups of keys so the Flows fall back to their defaults.
 */
package com.drateto.chat

import android.content.Context
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate is top-level, so every AppPreferences instance shares one DataStore for the
 * app_settings file whatever Context it receives; DataStore does not allow two active instances
 * over the same file in one process.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings"
)

/**
 * Only the two known display modes pass through, and anything else, including an empty string,
 * becomes "ball". The match is case-sensitive, so "minimized" is kept while "MINIMIZED" becomes
 * "ball".
 */
fun normalizeFloatingBallDisplayModeValue(value: String): String {
    return when (value) {
        "ball", "minimized" -> value
        else -> "ball"
    }
}

/**
 * Clamps a minimized-ball width into 30..40: 25f becomes 30f, 45f becomes 40f and 35f is kept. The
 * lower bound equals DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH.
 */
fun normalizeMinimizedFloatingBallWidth(value: Float): Float {
    return value.coerceIn(
        30f,
        40f
    )
}

/**
 * Clamps a minimized-ball height into 30..70, so 80f becomes 70f; the default of 35f already lies
 * inside the range.
 */
fun normalizeMinimizedFloatingBallHeight(value: Float): Float {
    return value.coerceIn(
        30f,
        70f
    )
}

/**
 * The label is trimmed before matching, so " dating " matches "dating", and null becomes an empty
 * string. Several labels share a pair; for example 冷战期 also yields romance/dating. Any unknown or
 * empty label falls through to social/friend.
 */
fun mapRelationshipToSceneAndStage(relationship: String?): SceneAndStage {
    return when (relationship?.trim().orEmpty()) {
        "暧昧中", "暧昧期", "flirting" -> SceneAndStage("romance", "flirting")
        "热恋期", "恋爱中", "dating" -> SceneAndStage("romance", "dating")
        "分手/断联", "挽回中", "挽回期", "recovering" -> SceneAndStage("romance", "recovering")
        "冷战期", "磨合期", "平淡期" -> SceneAndStage("romance", "dating")
        "接触中", "接触期", "初识", "contact" -> SceneAndStage("romance", "contact")
        "亲戚", "家人", "family" -> SceneAndStage("social", "family")
        "死党", "best_friend" -> SceneAndStage("social", "best_friend")
        "闺蜜", "bff" -> SceneAndStage("social", "bff")
        "同学", "室友", "classmate" -> SceneAndStage("social", "classmate")
        "朋友", "普通朋友", "friend" -> SceneAndStage("social", "friend")
        "路人", "其他", "other", "未设置" -> SceneAndStage("social", "other")
        "同事", "colleague" -> SceneAndStage("work", "colleague")
        "客户", "client" -> SceneAndStage("work", "client")
        "领导", "下属", "leader" -> SceneAndStage("work", "leader")
        "职场", "合作伙伴", "合作方", "partner" -> SceneAndStage("work", "partner")
        else -> SceneAndStage("social", "friend")
    }
}

/**
 * 应用偏好设置管理，包含持久化数据及联系人状态（如关系、背景）。
 */
class AppPreferences(private val context: Context) {

    /**
     * These key names are the strings stored on disk. Renaming one orphans the value already saved
     * under the old name, and its Flow then reports the default. Most keys pair with a DEFAULT_
     * constant below that the matching Flow uses when the key is missing.
     */
    companion object {
        val PREF_THEME_MODE = stringPreferencesKey("pref_theme_mode")
        val PREF_VIBRATION_ENABLED = booleanPreferencesKey("pref_vibration_enabled")
        val PREF_FLOATING_BALL_SIZE = floatPreferencesKey("pref_floating_ball_size")
        val PREF_FLOATING_BALL_ALPHA = floatPreferencesKey("pref_floating_ball_alpha")
        val PREF_FLOATING_BALL_ENABLED = booleanPreferencesKey("pref_floating_ball_enabled")
        val PREF_FLOATING_BALL_DISPLAY_MODE = stringPreferencesKey("pref_floating_ball_display_mode")
        val PREF_FLOATING_BALL_RUNTIME_MINIMIZED = booleanPreferencesKey("pref_floating_ball_runtime_minimized")
        val PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT = booleanPreferencesKey("pref_floating_ball_runtime_minimized_on_left")
        val PREF_MINIMIZED_FLOATING_BALL_ALPHA = floatPreferencesKey("pref_minimized_floating_ball_alpha")
        val PREF_MINIMIZED_FLOATING_BALL_WIDTH = floatPreferencesKey("pref_minimized_floating_ball_width")
        val PREF_MINIMIZED_FLOATING_BALL_HEIGHT = floatPreferencesKey("pref_minimized_floating_ball_height")
        val PREF_REQUEST_TIMEOUT = intPreferencesKey("pref_request_timeout")
        val PREF_IS_FIRST_LAUNCH = booleanPreferencesKey("pref_is_first_launch")
        val PREF_IS_LOGGED_IN = booleanPreferencesKey("pref_is_logged_in")
        val PREF_ACCESS_TOKEN = stringPreferencesKey("pref_access_token")
        val PREF_ACCOUNT_IDENTIFIER = stringPreferencesKey("pref_account_identifier")
        val PREF_CURRENT_USER_JSON = stringPreferencesKey("pref_current_user_json")
        val PREF_ENTITLEMENTS_JSON = stringPreferencesKey("pref_entitlements_json")
        val PREF_LICENSE_KEY = stringPreferencesKey("pref_license_key")
        val PREF_IS_VIP = booleanPreferencesKey("pref_is_vip")
        val PREF_REMAINING_USES = intPreferencesKey("pref_remaining_uses")
        val PREF_TOTAL_FREE_USES = intPreferencesKey("pref_total_free_uses") // 免费总次数
        val PREF_VIP_EXPIRE_TIME = longPreferencesKey("pref_vip_expire_time")
        val PREF_CAN_CLAIM_REGISTRATION_GIFT = booleanPreferencesKey("pref_can_claim_registration_gift")
        /**
         * Package names picked in the app selection sheet; the Flow reads an empty set until
         * something is written.
         */
        val PREF_ALLOWED_PACKAGES = stringSetPreferencesKey("pref_allowed_packages")
        val PREF_USER_GENDER = stringPreferencesKey("pref_user_gender")
        val PREF_USER_AGE = intPreferencesKey("pref_user_age")
        val PREF_ENABLE_EMOJI = booleanPreferencesKey("pref_enable_emoji")
        val PREF_OMIT_PERIOD = booleanPreferencesKey("pref_omit_period")
        val PREF_REPLACE_PUNCTUATION_WITH_SPACE = booleanPreferencesKey("pref_replace_punctuation_with_space")
        val PREF_AI_MEMORY_ENABLED = booleanPreferencesKey("pref_ai_memory_enabled")
        val PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED = booleanPreferencesKey("pref_screenshot_quick_analysis_enabled")
        val PREF_CHAT_STYLE_MODE = stringPreferencesKey("pref_chat_style_mode")
        val PREF_CHAT_STYLE_FIXED_STAGE = stringPreferencesKey("pref_chat_style_fixed_stage")
        val PREF_CHAT_CLEANUP_MODE = stringPreferencesKey("pref_chat_cleanup_mode")
        val PREF_CHAT_CLEANUP_OPTION = stringPreferencesKey("pref_chat_cleanup_option")
        val PREF_STRATEGY_MEMO_NOTIF_ENABLED = booleanPreferencesKey("pref_strategy_memo_notif_enabled")
        val PREF_INTERACTION_REMINDER_NOTIF_ENABLED = booleanPreferencesKey("pref_interaction_reminder_notif_enabled")
        val PREF_ALWAYS_SHOW_FLOATING_BALL = booleanPreferencesKey("pref_always_show_floating_ball")
        val PREF_API_BASE_URL_MODE = intPreferencesKey("pref_api_base_url_mode") // 0: 在线
        val PREF_CUSTOM_API_BASE_URL = stringPreferencesKey("pref_custom_api_base_url")
        /**
         * Holds the saved custom URLs as one JSON array string, read through
         * parseCustomApiBaseUrls, while PREF_CUSTOM_API_BASE_URL holds the single active custom
         * URL.
         */
        val PREF_CUSTOM_API_BASE_URLS = stringPreferencesKey("pref_custom_api_base_urls")

        // 版本更新信息
        val PREF_LATEST_VERSION_CODE = intPreferencesKey("pref_latest_version_code")
        val PREF_LATEST_VERSION_NAME = stringPreferencesKey("pref_latest_version_name")
        val PREF_UPDATE_DOWNLOAD_URL = stringPreferencesKey("pref_update_download_url")
        val PREF_FORCE_UPDATE = booleanPreferencesKey("pref_force_update")
        val PREF_MIN_SUPPORTED_VERSION_CODE = intPreferencesKey("pref_min_supported_version_code")
        val PREF_CHANGELOG = stringPreferencesKey("pref_changelog")
        val PREF_SHOW_VIP_VALUE_PROMO = booleanPreferencesKey("pref_show_vip_value_promo")

        /**
         * Raw JSON text, stored and returned here without parsing.
         */
        val PREF_HOME_HISTORY_JSON = stringPreferencesKey("pref_home_history_json")
        /**
         * These id sets only grow through the dismiss methods below; only clearAll removes them.
         */
        val PREF_DISMISSED_HOME_FEATURE_IDS = stringSetPreferencesKey("pref_dismissed_home_feature_ids")
        val PREF_DISMISSED_HOME_NOTICE_IDS = stringSetPreferencesKey("pref_dismissed_home_notice_ids")

        /**
         * Both screenshot keys are removed by clearAccountSession along with the account fields.
         */
        val PREF_LAST_SEEN_SCREENSHOT_TIME = longPreferencesKey("pref_last_seen_screenshot_time")
        val PREF_LAST_SEEN_SCREENSHOT_URI = stringPreferencesKey("pref_last_seen_screenshot_uri")

        const val DEFAULT_THEME_MODE = "system"
        const val DEFAULT_VIBRATION_ENABLED = true
        const val DEFAULT_FLOATING_BALL_SIZE = 40f
        const val DEFAULT_FLOATING_BALL_ALPHA = 0.7f
        const val DEFAULT_FLOATING_BALL_ENABLED = true
        const val FLOATING_BALL_DISPLAY_MODE_BALL = "ball"
        const val FLOATING_BALL_DISPLAY_MODE_MINIMIZED = "minimized"
        const val DEFAULT_FLOATING_BALL_DISPLAY_MODE = FLOATING_BALL_DISPLAY_MODE_BALL
        const val DEFAULT_MINIMIZED_FLOATING_BALL_ALPHA = 0.2f
        const val DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH = 30f
        const val DEFAULT_MINIMIZED_FLOATING_BALL_HEIGHT = 35f
        const val DEFAULT_REQUEST_TIMEOUT = 30
        const val DEFAULT_IS_FIRST_LAUNCH = true
        const val DEFAULT_IS_LOGGED_IN = false
        const val DEFAULT_IS_VIP = false
        /**
         * Used for a missing PREF_REMAINING_USES both when reading and in decrementRemainingUses,
         * so a fresh install reports 10 and the first decrement stores 9.
         */
        const val DEFAULT_REMAINING_USES = 10
        const val DEFAULT_TOTAL_FREE_USES = 10 // 免费用户默认额度
        const val DEFAULT_USER_GENDER = "MALE"
        const val DEFAULT_USER_AGE = 20
        const val DEFAULT_ENABLE_EMOJI = true
        const val DEFAULT_OMIT_PERIOD = false
        const val DEFAULT_REPLACE_PUNCTUATION_WITH_SPACE = false
        const val DEFAULT_AI_MEMORY_ENABLED = true
        const val DEFAULT_SCREENSHOT_QUICK_ANALYSIS_ENABLED = false
        const val DEFAULT_CHAT_STYLE_MODE = "AUTO"
        /**
         * Must be a label known to mapRelationshipToSceneAndStage; this one maps to
         * romance/contact.
         */
        const val DEFAULT_CHAT_STYLE_FIXED_STAGE = "接触期"
        const val DEFAULT_CHAT_CLEANUP_MODE = "FIXED"
        const val DEFAULT_CHAT_CLEANUP_OPTION = "七天"
        const val DEFAULT_STRATEGY_MEMO_NOTIF_ENABLED = false
        const val DEFAULT_INTERACTION_REMINDER_NOTIF_ENABLED = true
        const val DEFAULT_ALWAYS_SHOW_FLOATING_BALL = false
        const val DEFAULT_API_BASE_URL_MODE = 0  // 默认在线模式
        const val DEFAULT_ONLINE_API_BASE_URL = "https://api.chatservice.example"
    }

    /**
     * Each Flow maps the whole Preferences snapshot, so it emits again whenever any key in the
     * store changes, not only its own. A collector that wants only real changes has to drop the
     * repeated values itself.
     */
    val themeMode: Flow<String> = context.dataStore.data.map { it[PREF_THEME_MODE] ?: DEFAULT_THEME_MODE }
    val vibrationEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_VIBRATION_ENABLED] ?: DEFAULT_VIBRATION_ENABLED }
    val floatingBallSize: Flow<Float> = context.dataStore.data.map { it[PREF_FLOATING_BALL_SIZE] ?: DEFAULT_FLOATING_BALL_SIZE }
    val floatingBallAlpha: Flow<Float> = context.dataStore.data.map { it[PREF_FLOATING_BALL_ALPHA] ?: DEFAULT_FLOATING_BALL_ALPHA }
    val floatingBallEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_FLOATING_BALL_ENABLED] ?: DEFAULT_FLOATING_BALL_ENABLED }
    val floatingBallDisplayMode: Flow<String> = context.dataStore.data.map {
        it[PREF_FLOATING_BALL_DISPLAY_MODE] ?: DEFAULT_FLOATING_BALL_DISPLAY_MODE
    }
    val floatingBallRuntimeMinimized: Flow<Boolean> = context.dataStore.data.map {
        // There is no DEFAULT_ constant here: a missing runtime-minimized flag reads as false, the
        // same value resetFloatingBallDisplayDefaults writes.
        it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED] ?: false
    }
    val floatingBallRuntimeMinimizedOnLeft: Flow<Boolean> = context.dataStore.data.map {
        it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] ?: false
    }
    val minimizedFloatingBallAlpha: Flow<Float> = context.dataStore.data.map {
        it[PREF_MINIMIZED_FLOATING_BALL_ALPHA] ?: DEFAULT_MINIMIZED_FLOATING_BALL_ALPHA
    }
    val minimizedFloatingBallWidth: Flow<Float> = context.dataStore.data.map {
        it[PREF_MINIMIZED_FLOATING_BALL_WIDTH] ?: DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH
    }
    val minimizedFloatingBallHeight: Flow<Float> = context.dataStore.data.map {
        it[PREF_MINIMIZED_FLOATING_BALL_HEIGHT] ?: DEFAULT_MINIMIZED_FLOATING_BALL_HEIGHT
    }
    val requestTimeout: Flow<Int> = context.dataStore.data.map { it[PREF_REQUEST_TIMEOUT] ?: DEFAULT_REQUEST_TIMEOUT }
    val isFirstLaunch: Flow<Boolean> = context.dataStore.data.map { it[PREF_IS_FIRST_LAUNCH] ?: DEFAULT_IS_FIRST_LAUNCH }
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { it[PREF_IS_LOGGED_IN] ?: DEFAULT_IS_LOGGED_IN }
    /**
     * Absent account strings read as empty, which is also the state after clearAccountSession
     * removes them.
     */
    val accountIdentifier: Flow<String> = context.dataStore.data.map { it[PREF_ACCOUNT_IDENTIFIER] ?: "" }
    val accessToken: Flow<String> = context.dataStore.data.map { it[PREF_ACCESS_TOKEN] ?: "" }
    val currentUserJson: Flow<String> = context.dataStore.data.map { it[PREF_CURRENT_USER_JSON] ?: "" }
    val entitlementsJson: Flow<String> = context.dataStore.data.map { it[PREF_ENTITLEMENTS_JSON] ?: "" }
    val licenseKey: Flow<String> = context.dataStore.data.map { it[PREF_LICENSE_KEY] ?: "" }
    val isVip: Flow<Boolean> = context.dataStore.data.map { it[PREF_IS_VIP] ?: DEFAULT_IS_VIP }
    val remainingUses: Flow<Int> = context.dataStore.data.map { it[PREF_REMAINING_USES] ?: DEFAULT_REMAINING_USES }
    val totalFreeUses: Flow<Int> = context.dataStore.data.map { it[PREF_TOTAL_FREE_USES] ?: DEFAULT_TOTAL_FREE_USES }
    /**
     * 0L means no expiry has been recorded; activateVip counts any expiry that is not after the
     * current time as already lapsed.
     */
    val vipExpireTime: Flow<Long> = context.dataStore.data.map { it[PREF_VIP_EXPIRE_TIME] ?: 0L }
    /**
     * Both this flag and the promo flag below default to true, so once clearAccountSession removes
     * them they read as true again.
     */
    val canClaimRegistrationGift: Flow<Boolean> = context.dataStore.data.map { it[PREF_CAN_CLAIM_REGISTRATION_GIFT] ?: true }
    val showVipValuePromo: Flow<Boolean> = context.dataStore.data.map { it[PREF_SHOW_VIP_VALUE_PROMO] ?: true }
    val allowedPackages: Flow<Set<String>> = context.dataStore.data.map { it[PREF_ALLOWED_PACKAGES] ?: emptySet() }
    val userGender: Flow<String> = context.dataStore.data.map { it[PREF_USER_GENDER] ?: DEFAULT_USER_GENDER }
    val userAge: Flow<Int> = context.dataStore.data.map { it[PREF_USER_AGE] ?: DEFAULT_USER_AGE }
    val enableEmoji: Flow<Boolean> = context.dataStore.data.map { it[PREF_ENABLE_EMOJI] ?: DEFAULT_ENABLE_EMOJI }
    val omitPeriod: Flow<Boolean> = context.dataStore.data.map { it[PREF_OMIT_PERIOD] ?: DEFAULT_OMIT_PERIOD }
    val replacePunctuationWithSpace: Flow<Boolean> = context.dataStore.data.map { it[PREF_REPLACE_PUNCTUATION_WITH_SPACE] ?: DEFAULT_REPLACE_PUNCTUATION_WITH_SPACE }
    val aiMemoryEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_AI_MEMORY_ENABLED] ?: DEFAULT_AI_MEMORY_ENABLED }
    val screenshotQuickAnalysisEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED] ?: DEFAULT_SCREENSHOT_QUICK_ANALYSIS_ENABLED }
    val chatStyleMode: Flow<String> = context.dataStore.data.map { it[PREF_CHAT_STYLE_MODE] ?: DEFAULT_CHAT_STYLE_MODE }
    val chatStyleFixedStage: Flow<String> = context.dataStore.data.map { it[PREF_CHAT_STYLE_FIXED_STAGE] ?: DEFAULT_CHAT_STYLE_FIXED_STAGE }
    val chatCleanupMode: Flow<String> = context.dataStore.data.map { it[PREF_CHAT_CLEANUP_MODE] ?: DEFAULT_CHAT_CLEANUP_MODE }
    val chatCleanupOption: Flow<String> = context.dataStore.data.map { it[PREF_CHAT_CLEANUP_OPTION] ?: DEFAULT_CHAT_CLEANUP_OPTION }
    val strategyMemoNotifEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_STRATEGY_MEMO_NOTIF_ENABLED] ?: DEFAULT_STRATEGY_MEMO_NOTIF_ENABLED }
    val interactionReminderNotifEnabled: Flow<Boolean> = context.dataStore.data.map { it[PREF_INTERACTION_REMINDER_NOTIF_ENABLED] ?: DEFAULT_INTERACTION_REMINDER_NOTIF_ENABLED }
    val alwaysShowFloatingBall: Flow<Boolean> = context.dataStore.data.map { it[PREF_ALWAYS_SHOW_FLOATING_BALL] ?: DEFAULT_ALWAYS_SHOW_FLOATING_BALL }
    val apiBaseUrlMode: Flow<Int> = context.dataStore.data.map { it[PREF_API_BASE_URL_MODE] ?: DEFAULT_API_BASE_URL_MODE }
    val customApiBaseUrl: Flow<String> = context.dataStore.data.map { it[PREF_CUSTOM_API_BASE_URL] ?: "" }
    /**
     * The JSON is parsed again on every emission; malformed or missing data gives an empty list
     * rather than an error.
     */
    val customApiBaseUrls: Flow<List<String>> = context.dataStore.data.map { parseCustomApiBaseUrls(it[PREF_CUSTOM_API_BASE_URLS]) }
    /**
     * Mode 0 always resolves to DEFAULT_ONLINE_API_BASE_URL. Any other mode uses the stored custom
     * URL when it is not blank, and otherwise falls back to the online URL. So mode 1 with a blank
     * custom URL still yields the online URL, and mode 1 with a saved custom URL yields that URL.
     */
    val apiBaseUrl: Flow<String> = context.dataStore.data.map {
        val mode = it[PREF_API_BASE_URL_MODE] ?: DEFAULT_API_BASE_URL_MODE
        if (mode == 0) {
            DEFAULT_ONLINE_API_BASE_URL
        } else {
            val customUrl = it[PREF_CUSTOM_API_BASE_URL]
            customUrl?.takeIf { url -> url.isNotBlank() } ?: DEFAULT_ONLINE_API_BASE_URL
        }
    }

    /**
     * 0 and empty strings mean no update information has been received; setVersionInfo writes all
     * six values together.
     */
    val latestVersionCode: Flow<Int> = context.dataStore.data.map { it[PREF_LATEST_VERSION_CODE] ?: 0 }
    val latestVersionName: Flow<String> = context.dataStore.data.map { it[PREF_LATEST_VERSION_NAME] ?: "" }
    val updateDownloadUrl: Flow<String> = context.dataStore.data.map { it[PREF_UPDATE_DOWNLOAD_URL] ?: "" }
    val forceUpdate: Flow<Boolean> = context.dataStore.data.map { it[PREF_FORCE_UPDATE] ?: false }
    val minSupportedVersionCode: Flow<Int> = context.dataStore.data.map { it[PREF_MIN_SUPPORTED_VERSION_CODE] ?: 0 }
    val changelog: Flow<String> = context.dataStore.data.map { it[PREF_CHANGELOG] ?: "" }
    
    val homeHistoryJson: Flow<String> = context.dataStore.data.map { it[PREF_HOME_HISTORY_JSON] ?: "" }
    val dismissedHomeFeatureIds: Flow<Set<String>> = context.dataStore.data.map { it[PREF_DISMISSED_HOME_FEATURE_IDS] ?: emptySet() }
    val dismissedHomeNoticeIds: Flow<Set<String>> = context.dataStore.data.map { it[PREF_DISMISSED_HOME_NOTICE_IDS] ?: emptySet() }

    val lastSeenScreenshotTime: Flow<Long> = context.dataStore.data.map { it[PREF_LAST_SEEN_SCREENSHOT_TIME] ?: 0L }
    val lastSeenScreenshotUri: Flow<String> = context.dataStore.data.map { it[PREF_LAST_SEEN_SCREENSHOT_URI] ?: "" }

    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit { it[PREF_THEME_MODE] = mode }
    }

    suspend fun setVibrationEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_VIBRATION_ENABLED] = enabled }
    }

    suspend fun setFloatingBallSize(size: Float) {
        context.dataStore.edit { it[PREF_FLOATING_BALL_SIZE] = size }
    }

    suspend fun setFloatingBallAlpha(alpha: Float) {
        context.dataStore.edit { it[PREF_FLOATING_BALL_ALPHA] = alpha }
    }

    suspend fun setFloatingBallEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_FLOATING_BALL_ENABLED] = enabled }
    }

    suspend fun setFloatingBallDisplayMode(mode: String) {
        context.dataStore.edit { it[PREF_FLOATING_BALL_DISPLAY_MODE] = mode }
    }

    /**
     * Both flags are written in one transaction, so a collector never sees the minimized flag
     * paired with a side left over from an earlier call.
     */
    suspend fun setFloatingBallRuntimeMinimized(minimized: Boolean, onLeft: Boolean) {
        context.dataStore.edit {
            it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED] = minimized
            it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] = onLeft
        }
    }

    suspend fun setMinimizedFloatingBallAlpha(alpha: Float) {
        context.dataStore.edit { it[PREF_MINIMIZED_FLOATING_BALL_ALPHA] = alpha }
    }

    /**
     * Width, height and the other setters store the value exactly as given; no clamping through
     * the normalize functions is applied here, so 50f is stored as 50f.
     */
    suspend fun setMinimizedFloatingBallWidth(width: Float) {
        context.dataStore.edit { it[PREF_MINIMIZED_FLOATING_BALL_WIDTH] = width }
    }

    suspend fun setMinimizedFloatingBallHeight(height: Float) {
        context.dataStore.edit { it[PREF_MINIMIZED_FLOATING_BALL_HEIGHT] = height }
    }

    /**
     * Writes explicit defaults instead of removing keys, and leaves the ball size, the enabled
     * flag and all non-ball settings untouched. Afterwards the display mode reads "ball", the
     * minimized size reads 30 by 35 and the runtime-minimized state is cleared.
     */
    suspend fun resetFloatingBallDisplayDefaults() {
        context.dataStore.edit {
            it[PREF_FLOATING_BALL_DISPLAY_MODE] = DEFAULT_FLOATING_BALL_DISPLAY_MODE
            it[PREF_FLOATING_BALL_ALPHA] = DEFAULT_FLOATING_BALL_ALPHA
            it[PREF_ALWAYS_SHOW_FLOATING_BALL] = DEFAULT_ALWAYS_SHOW_FLOATING_BALL
            it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED] = false
            it[PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] = false
            it[PREF_MINIMIZED_FLOATING_BALL_ALPHA] = DEFAULT_MINIMIZED_FLOATING_BALL_ALPHA
            it[PREF_MINIMIZED_FLOATING_BALL_WIDTH] = DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH
            it[PREF_MINIMIZED_FLOATING_BALL_HEIGHT] = DEFAULT_MINIMIZED_FLOATING_BALL_HEIGHT
        }
    }

    suspend fun setRequestTimeout(timeout: Int) {
        context.dataStore.edit { it[PREF_REQUEST_TIMEOUT] = timeout }
    }

    suspend fun setIsFirstLaunch(isFirst: Boolean) {
        context.dataStore.edit { it[PREF_IS_FIRST_LAUNCH] = isFirst }
    }

    /**
     * Reads ANDROID_ID from Settings.Secure on every call and substitutes a fixed fallback string
     * when the platform returns null.
     */
    fun getDeviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device_id"
    }

    /**
     * The getter is renamed with JvmName because its default JVM name, getDeviceId(), is already
     * taken by the method above.
     */
    val deviceId: String
        @JvmName("deviceIdValue") get() = getDeviceId()

    /**
     * These functions return the same Flows as the properties. Each JvmName is needed because the
     * property getter already compiles to that JVM name; for example, both the property and the
     * function would otherwise be isFirstLaunch().
     */
    @JvmName("apiBaseUrlFlow")
    fun getApiBaseUrl(): Flow<String> = apiBaseUrl
    @JvmName("accessTokenFlow")
    fun getAccessToken(): Flow<String> = accessToken
    @JvmName("interactionReminderNotifEnabledFlow")
    fun getInteractionReminderNotifEnabled(): Flow<Boolean> = interactionReminderNotifEnabled
    @JvmName("isFirstLaunchFlow")
    fun isFirstLaunch(): Flow<Boolean> = isFirstLaunch

    /**
     * A non-blank identifier is always stored. A blank one clears the stored identifier only when
     * logging out, so setLoginState(true) keeps the identifier saved earlier, while
     * setLoginState(false) wipes it.
     */
    suspend fun setLoginState(loggedIn: Boolean, identifier: String = "") {
        context.dataStore.edit {
            it[PREF_IS_LOGGED_IN] = loggedIn
            if (identifier.isNotBlank()) {
                it[PREF_ACCOUNT_IDENTIFIER] = identifier
            } else if (!loggedIn) {
                it[PREF_ACCOUNT_IDENTIFIER] = ""
            }
        }
    }

    suspend fun setAccessToken(token: String) {
        context.dataStore.edit { it[PREF_ACCESS_TOKEN] = token }
    }

    suspend fun setCurrentUserJson(rawJson: String) {
        context.dataStore.edit {
            it[PREF_CURRENT_USER_JSON] = rawJson
        }
    }

    suspend fun setEntitlementsJson(rawJson: String) {
        context.dataStore.edit {
            it[PREF_ENTITLEMENTS_JSON] = rawJson
        }
    }

    suspend fun setCanClaimRegistrationGift(canClaim: Boolean) {
        context.dataStore.edit { it[PREF_CAN_CLAIM_REGISTRATION_GIFT] = canClaim }
    }

    /**
     * Removes keys instead of writing values, so each Flow returns to its default: isLoggedIn
     * false, remainingUses and totalFreeUses 10, isVip false, vipExpireTime 0, and the gift and
     * promo flags true. Theme, floating-ball, chat-style and per-contact keys are kept.
     */
    suspend fun clearAccountSession() {
        context.dataStore.edit {
            it.remove(PREF_IS_LOGGED_IN)
            it.remove(PREF_ACCOUNT_IDENTIFIER)
            it.remove(PREF_ACCESS_TOKEN)
            it.remove(PREF_CURRENT_USER_JSON)
            it.remove(PREF_ENTITLEMENTS_JSON)
            it.remove(PREF_LICENSE_KEY)
            it.remove(PREF_IS_VIP)
            it.remove(PREF_REMAINING_USES)
            it.remove(PREF_TOTAL_FREE_USES)
            it.remove(PREF_VIP_EXPIRE_TIME)
            it.remove(PREF_CAN_CLAIM_REGISTRATION_GIFT)
            it.remove(PREF_SHOW_VIP_VALUE_PROMO)
            it.remove(PREF_LAST_SEEN_SCREENSHOT_TIME)
            it.remove(PREF_LAST_SEEN_SCREENSHOT_URI)
        }
    }

    suspend fun setShowVipValuePromo(show: Boolean) {
        context.dataStore.edit { it[PREF_SHOW_VIP_VALUE_PROMO] = show }
    }

    suspend fun setLicenseKey(key: String) {
        context.dataStore.edit { it[PREF_LICENSE_KEY] = key }
    }

    suspend fun setIsVip(isVip: Boolean) {
        context.dataStore.edit { it[PREF_IS_VIP] = isVip }
    }

    suspend fun setRemainingUses(uses: Int) {
        context.dataStore.edit { it[PREF_REMAINING_USES] = uses }
    }

    suspend fun setTotalFreeUses(total: Int) {
        context.dataStore.edit { it[PREF_TOTAL_FREE_USES] = total }
    }

    suspend fun setVipExpireTime(time: Long) {
        context.dataStore.edit { it[PREF_VIP_EXPIRE_TIME] = time }
    }

    /**
     * The read and the write happen inside one edit, so concurrent calls each see the previous
     * result and no decrement is lost. A missing value counts as DEFAULT_REMAINING_USES, and a
     * value of 0 or below is left unchanged, so this method never takes the count past zero.
     */
    suspend fun decrementRemainingUses() {
        context.dataStore.edit {
            val current = it[PREF_REMAINING_USES] ?: DEFAULT_REMAINING_USES
            if (current > 0) {
                it[PREF_REMAINING_USES] = current - 1
            }
        }
    }

    /**
     * Extends from the later of the stored expiry and the current time. With 2 days left, a 7-day
     * activation ends 9 days from now; with an expired or missing value it ends 7 days from now.
     * The 24L literal makes the product a Long, so 30 days, which is 2,592,000,000 ms, does not
     * overflow Int.
     */
    suspend fun activateVip(durationDays: Int = 7) {
        context.dataStore.edit {
            it[PREF_IS_VIP] = true
            val currentExpire = it[PREF_VIP_EXPIRE_TIME] ?: 0L
            val baseTime = if (currentExpire > System.currentTimeMillis()) currentExpire else System.currentTimeMillis()
            it[PREF_VIP_EXPIRE_TIME] = baseTime + durationDays * 24L * 60 * 60 * 1000
        }
    }

    suspend fun setAllowedPackages(packages: Set<String>) {
        context.dataStore.edit { it[PREF_ALLOWED_PACKAGES] = packages }
    }

    /**
     * Adds the id to the stored set inside one edit; dismissing an id that is already there leaves
     * the set unchanged. dismissHomeNoticeCard works the same way on the notice set.
     */
    suspend fun dismissHomeFeatureCard(featureId: String) {
        context.dataStore.edit {
            val current = it[PREF_DISMISSED_HOME_FEATURE_IDS] ?: emptySet()
            it[PREF_DISMISSED_HOME_FEATURE_IDS] = current + featureId
        }
    }

    suspend fun dismissHomeNoticeCard(noticeId: String) {
        context.dataStore.edit {
            val current = it[PREF_DISMISSED_HOME_NOTICE_IDS] ?: emptySet()
            it[PREF_DISMISSED_HOME_NOTICE_IDS] = current + noticeId
        }
    }

    suspend fun setUserGender(gender: String) {
        context.dataStore.edit { it[PREF_USER_GENDER] = gender }
    }

    suspend fun setUserAge(age: Int) {
        context.dataStore.edit { it[PREF_USER_AGE] = age }
    }

    suspend fun setChatStyleMode(mode: String) {
        context.dataStore.edit { it[PREF_CHAT_STYLE_MODE] = mode }
    }

    suspend fun setChatStyleFixedStage(stage: String) {
        context.dataStore.edit { it[PREF_CHAT_STYLE_FIXED_STAGE] = stage }
    }

    suspend fun setChatCleanupMode(mode: String) {
        context.dataStore.edit { it[PREF_CHAT_CLEANUP_MODE] = mode }
    }

    suspend fun setChatCleanupOption(option: String) {
        context.dataStore.edit { it[PREF_CHAT_CLEANUP_OPTION] = option }
    }

    suspend fun setStrategyMemoNotifEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_STRATEGY_MEMO_NOTIF_ENABLED] = enabled }
    }

    suspend fun setInteractionReminderNotifEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_INTERACTION_REMINDER_NOTIF_ENABLED] = enabled }
    }

    suspend fun setEnableEmoji(enabled: Boolean) {
        context.dataStore.edit { it[PREF_ENABLE_EMOJI] = enabled }
    }

    suspend fun setOmitPeriod(omit: Boolean) {
        context.dataStore.edit { it[PREF_OMIT_PERIOD] = omit }
    }

    suspend fun setReplacePunctuationWithSpace(enabled: Boolean) {
        context.dataStore.edit { it[PREF_REPLACE_PUNCTUATION_WITH_SPACE] = enabled }
    }

    suspend fun setAiMemoryEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_AI_MEMORY_ENABLED] = enabled }
    }

    suspend fun setScreenshotQuickAnalysisEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED] = enabled }
    }

    suspend fun setLastSeenScreenshot(uri: String, timeMs: Long) {
        context.dataStore.edit {
            it[PREF_LAST_SEEN_SCREENSHOT_URI] = uri
            it[PREF_LAST_SEEN_SCREENSHOT_TIME] = timeMs
        }
    }

    suspend fun setAlwaysShowFloatingBall(alwaysShow: Boolean) {
        context.dataStore.edit { it[PREF_ALWAYS_SHOW_FLOATING_BALL] = alwaysShow }
    }

    suspend fun setApiBaseUrlMode(mode: Int) {
        context.dataStore.edit { it[PREF_API_BASE_URL_MODE] = mode }
    }

    suspend fun setCustomApiBaseUrl(url: String) {
        context.dataStore.edit { it[PREF_CUSTOM_API_BASE_URL] = url }
    }

    /**
     * The input is trimmed, and blank input is ignored. The URL is appended and distinct() keeps
     * the first occurrence, so re-adding a saved URL keeps its position. In the same edit it
     * becomes the active custom URL, but the mode key is not touched, so apiBaseUrl uses it only
     * while the mode is non-zero.
     */
    suspend fun addCustomApiBaseUrl(url: String) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        context.dataStore.edit {
            val existing = parseCustomApiBaseUrls(it[PREF_CUSTOM_API_BASE_URLS])
            val updated = (existing + trimmed).distinct()
            it[PREF_CUSTOM_API_BASE_URLS] = org.json.JSONArray(updated).toString()
            it[PREF_CUSTOM_API_BASE_URL] = trimmed
        }
    }

    /**
     * Matches the given string exactly, without trimming. If the removed URL was the active one,
     * the first remaining URL becomes active. If none remain, the active URL becomes an empty
     * string, and apiBaseUrl then resolves to the online URL.
     */
    suspend fun removeCustomApiBaseUrl(url: String) {
        context.dataStore.edit {
            val existing = parseCustomApiBaseUrls(it[PREF_CUSTOM_API_BASE_URLS])
            val updated = existing.filterNot { value -> value == url }
            it[PREF_CUSTOM_API_BASE_URLS] = org.json.JSONArray(updated).toString()
            if ((it[PREF_CUSTOM_API_BASE_URL] ?: "") == url) {
                it[PREF_CUSTOM_API_BASE_URL] = updated.firstOrNull() ?: ""
            }
        }
    }

    /**
     * Null or blank input gives an empty list, and runCatching turns a parse failure on malformed
     * text into an empty list. Entries are trimmed, blank ones are dropped and duplicates are
     * removed: ["a", " a ", ""] becomes ["a"].
     */
    private fun parseCustomApiBaseUrls(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = org.json.JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotBlank()) {
                        add(value)
                    }
                }
            }.distinct()
        }.getOrDefault(emptyList())
    }

    /**
     * All six fields are written in one transaction, so readers never combine a new version code
     * with an old download URL or changelog.
     */
    suspend fun setVersionInfo(
        latestVersionCode: Int,
        latestVersionName: String,
        downloadUrl: String,
        force: Boolean,
        minSupportedVersionCode: Int,
        changelog: String
    ) {
        context.dataStore.edit {
            it[PREF_LATEST_VERSION_CODE] = latestVersionCode
            it[PREF_LATEST_VERSION_NAME] = latestVersionName
            it[PREF_UPDATE_DOWNLOAD_URL] = downloadUrl
            it[PREF_FORCE_UPDATE] = force
            it[PREF_MIN_SUPPORTED_VERSION_CODE] = minSupportedVersionCode
            it[PREF_CHANGELOG] = changelog
        }
    }

    suspend fun setHomeHistoryJson(json: String) {
        context.dataStore.edit { it[PREF_HOME_HISTORY_JSON] = json }
    }

    /**
     * 获取特定联系人的关系等级（备注）。
     */
    fun getContactRelation(contactName: String): Flow<String> {
        // The key embeds contactName exactly as given, not normalized, so setContactRelation must
        // receive the identical string. A missing entry reads as 路人, which
        // getEffectiveSceneAndStage treats as unset.
        val key = stringPreferencesKey("pref_relation_$contactName")
        return context.dataStore.data.map { it[key] ?: "路人" }
    }

    suspend fun setContactRelation(contactName: String, relation: String) {
        val key = stringPreferencesKey("pref_relation_$contactName")
        context.dataStore.edit { it[key] = relation }
    }

    /**
     * Any mode other than AUTO ignores the contact and maps the stored fixed stage. A blank stage
     * counts as 接触期, which gives romance/contact.
     */
    suspend fun getEffectiveSceneAndStage(contactName: String): SceneAndStage {
        val mode = chatStyleMode.first()
        if (mode != "AUTO") {
            val fixedStage = chatStyleFixedStage.first().ifBlank { "接触期" }
            return mapRelationshipToSceneAndStage(fixedStage)
        }

        // In AUTO mode the database relationship wins when it is present and not 未设置. Otherwise
        // the stored relation is used unless it is blank, 路人 or 未设置, and the last fallback 朋友
        // gives social/friend. An exception from the database lookup is caught and treated as no
        // contact.
        val dbContact = runCatching { DatabaseHelper.getInstance(context).getContactByName(contactName) }.getOrNull()
        val dbRel = dbContact?.relationship?.takeIf { it.isNotBlank() && it != "未设置" }
        val legacyRel = getContactRelation(contactName).first().takeIf { it.isNotBlank() && it != "路人" && it != "未设置" }
        val finalRel = dbRel ?: legacyRel ?: "朋友"
        return mapRelationshipToSceneAndStage(finalRel)
    }

    /**
     * 获取特定联系人的背景（从 DataStore 读取）。
     */
    fun getContactBackground(contactName: String): Flow<String> {
        // Uses the same raw-name key scheme as the relation; a missing entry reads as an empty
        // string.
        val key = stringPreferencesKey("pref_background_$contactName")
        return context.dataStore.data.map { it[key] ?: "" }
    }

    /**
     * Null deletes the entry, so the Flow reads empty again, while an empty string is stored as a
     * value.
     */
    suspend fun setContactBackground(contactName: String, background: String?) {
        val key = stringPreferencesKey("pref_background_$contactName")
        context.dataStore.edit {
            if (background == null) {
                it.remove(key)
            } else {
                it[key] = background
            }
        }
    }

    /**
     * Removes every key in the store, settings, account and caches alike, so all Flows return to
     * their defaults.
     */
    suspend fun clearAll() {
        context.dataStore.edit { it.clear() }
    }

    // ========================================================================
    // 以下为：待发消息缓存、发送历史缓存、回复计数、记忆更新时间、待处理记忆任务
    // ========================================================================

    // --- 待发消息缓存 ---
    fun getPendingHistory(contactName: String): Flow<String> {
        // The key uses DatabaseHelper.normalize(contactName), so two names that normalize to the
        // same value share one entry; clearContactCache builds the same key to delete it.
        val key = stringPreferencesKey("pending_history_${DatabaseHelper.normalize(contactName)}")
        return context.dataStore.data.map { it[key] ?: "" }
    }
    suspend fun setPendingHistory(contactName: String, history: String?) {
        val key = stringPreferencesKey("pending_history_${DatabaseHelper.normalize(contactName)}")
        context.dataStore.edit {
            // Null deletes the key instead of storing an empty string.
            if (history == null) it.remove(key) else it[key] = history
        }
    }

    // --- 按任务的发送历史缓存 ---
    fun getSendingHistory(taskId: String): Flow<String> {
        // The key uses the task id as given; setSendingHistory(taskId, null) and
        // clearSendingHistory delete the same key.
        val key = stringPreferencesKey("sending_history_$taskId")
        return context.dataStore.data.map { it[key] ?: "" }
    }
    suspend fun setSendingHistory(taskId: String, history: String?) {
        val key = stringPreferencesKey("sending_history_$taskId")
        context.dataStore.edit {
            if (history == null) it.remove(key) else it[key] = history
        }
    }
    suspend fun clearSendingHistory(taskId: String) {
        val key = stringPreferencesKey("sending_history_$taskId")
        context.dataStore.edit { it.remove(key) }
    }

    // --- 回复计数（按联系人） ---
    fun getReplyCount(contactName: String): Flow<Int> {
        val key = intPreferencesKey("reply_count_${DatabaseHelper.normalize(contactName)}")
        return context.dataStore.data.map { it[key] ?: 0 }
    }
    suspend fun setReplyCount(contactName: String, count: Int) {
        val key = intPreferencesKey("reply_count_${DatabaseHelper.normalize(contactName)}")
        context.dataStore.edit { it[key] = count }
    }
    /**
     * The read-modify-write runs inside one edit, so concurrent increments do not overwrite each
     * other. A missing count starts from 0, so the first call stores 1.
     */
    suspend fun incrementReplyCount(contactName: String) {
        val key = intPreferencesKey("reply_count_${DatabaseHelper.normalize(contactName)}")
        context.dataStore.edit { it[key] = (it[key] ?: 0) + 1 }
    }

    // --- 记忆更新时间（按联系人） ---
    fun getLastMemoryUpdateTime(contactName: String): Flow<Long> {
        // 0L means no memory update has been recorded for this contact.
        val key = longPreferencesKey("last_memory_update_time_${DatabaseHelper.normalize(contactName)}")
        return context.dataStore.data.map { it[key] ?: 0L }
    }
    suspend fun setLastMemoryUpdateTime(contactName: String, timestamp: Long) {
        val key = longPreferencesKey("last_memory_update_time_${DatabaseHelper.normalize(contactName)}")
        context.dataStore.edit { it[key] = timestamp }
    }

    // --- 待处理记忆任务 ID ---
    suspend fun addPendingMemoryTaskId(taskId: String) {
        // Keeps two keys together: the set of pending ids and a single-id key that mirrors the
        // set's first element in iteration order. A blank id is ignored, and adding an id that is
        // already present rewrites both keys with the same contents.
        if (taskId.isBlank()) return
        val idsKey = stringSetPreferencesKey("pending_memory_task_ids")
        val idKey = stringPreferencesKey("pending_memory_task_id")
        context.dataStore.edit {
            val existing = it[idsKey] ?: emptySet()
            val updated = existing + taskId
            it[idsKey] = updated
            it[idKey] = updated.firstOrNull().orEmpty()
        }
    }

    /**
     * Removing an id that is not in the set leaves the set unchanged. When the last id is removed,
     * the mirror key becomes an empty string.
     */
    suspend fun removePendingMemoryTaskId(taskId: String?) {
        if (taskId.isNullOrBlank()) return
        val idsKey = stringSetPreferencesKey("pending_memory_task_ids")
        val idKey = stringPreferencesKey("pending_memory_task_id")
        context.dataStore.edit {
            val existing = it[idsKey] ?: emptySet()
            val updated = existing - taskId
            it[idsKey] = updated
            it[idKey] = updated.firstOrNull().orEmpty()
        }
    }

    /**
     * Writes an empty set and an empty string instead of removing the keys; through the Flows
     * below these read the same as absent keys.
     */
    suspend fun clearAllPendingMemoryTaskIds() {
        val idsKey = stringSetPreferencesKey("pending_memory_task_ids")
        val idKey = stringPreferencesKey("pending_memory_task_id")
        context.dataStore.edit {
            it[idsKey] = emptySet()
            it[idKey] = ""
        }
    }

    val pendingMemoryTaskIds: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[stringSetPreferencesKey("pending_memory_task_ids")] ?: emptySet()
    }
    /**
     * Derived from the set rather than from the stored pending_memory_task_id key, so it always
     * agrees with pendingMemoryTaskIds; an empty set yields an empty string.
     */
    val pendingMemoryTaskId: Flow<String> = pendingMemoryTaskIds.map { it.firstOrNull().orEmpty() }

    /**
     * A non-blank id is added alongside the existing ones rather than replacing them, while null
     * or blank clears every pending id.
     */
    suspend fun setPendingMemoryTaskId(taskId: String?) {
        if (!taskId.isNullOrBlank()) {
            addPendingMemoryTaskId(taskId)
        } else {
            clearAllPendingMemoryTaskIds()
        }
    }

    val needsMemorySync: Flow<Boolean> = context.dataStore.data.map {
        // The key is built inline; clearAllMemoryCache deletes it by matching the name
        // pref_needs_memory_sync, so both spellings must stay identical.
        it[booleanPreferencesKey("pref_needs_memory_sync")] ?: false
    }

    suspend fun setNeedsMemorySync(needed: Boolean) {
        context.dataStore.edit { it[booleanPreferencesKey("pref_needs_memory_sync")] = needed }
    }

    /**
     * 清除某联系人的缓存，并移除对应的待处理记忆任务。
     */
    suspend fun clearContactCache(contactName: String, taskId: String? = null) {
        // A blank name returns before anything is touched. Each prefix joined to the normalized
        // name must match the key written by the per-contact methods above; for example,
        // reply_count_ is combined with DatabaseHelper.normalize(contactName).
        if (contactName.isBlank()) return
        val key = DatabaseHelper.normalize(contactName)
        val keysToRemove = listOf(
            stringPreferencesKey("contact_cache_$key"),
            longPreferencesKey("last_memory_update_time_$key"),
            intPreferencesKey("reply_count_$key"),
            stringPreferencesKey("pending_history_$key"),
            stringPreferencesKey("pending_date_$key"),
            stringPreferencesKey("last_sending_history_$key")
        )
        // The cache keys and the task's sending history are removed in one transaction. The
        // pending task id is removed afterwards in a separate edit through
        // removePendingMemoryTaskId.
        context.dataStore.edit { prefs ->
            keysToRemove.forEach { prefs.remove(it) }
            if (!taskId.isNullOrBlank()) {
                prefs.remove(stringPreferencesKey("sending_history_$taskId"))
            }
        }
        if (!taskId.isNullOrBlank()) {
            removePendingMemoryTaskId(taskId)
        }
    }

    /**
     * 清除全部记忆缓存相关内容
     */
    suspend fun clearAllMemoryCache() {
        // Removes the sync flag and every key that starts with one of the listed per-contact
        // prefixes. Keys outside these names remain, such as per-task sending_history_ entries,
        // relation and background entries, and all pref_ settings.
        context.dataStore.edit { prefs ->
            val allKeys = prefs.asMap().keys
            allKeys.forEach { key ->
                when (key.name) {
                    "pref_needs_memory_sync" -> prefs.remove(key)
                    else -> {}
                }
            }
            // 批量删除相关前缀
            allKeys.filter {
                it.name.startsWith("contact_cache_") ||
                it.name.startsWith("last_memory_update_time_") ||
                it.name.startsWith("reply_count_") ||
                it.name.startsWith("pending_history_") ||
                it.name.startsWith("pending_date_") ||
                it.name.startsWith("last_sending_history_")
            }.forEach { prefs.remove(it) }
        }
        // Runs as a second edit after the sweep and empties both pending-task keys.
        clearAllPendingMemoryTaskIds()
    }
}
