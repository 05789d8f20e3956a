package com.drateto.chat

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for "app_settings"; a second instance on that file
 * name would fail.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings"
)

/**
 * Anything else, including an empty string, becomes "ball".
 */
fun normalizeFloatingBallDisplayModeValue(value: String): String {
    return when (value) {
        "ball", "minimized" -> value
        else -> "ball"
    }
}

/**
 * Clamps to 30..40, e.g. 25 becomes 30 and 55 becomes 40.
 */
fun normalizeMinimizedFloatingBallWidth(value: Float): Float {
    return value.coerceIn(
        30f,
        40f
    )
}

fun normalizeMinimizedFloatingBallHeight(value: Float): Float {
    return value.coerceIn(
        30f,
        70f
    )
}

/**
 * Null becomes empty and input is trimmed; unmatched values fall back to social/friend.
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
