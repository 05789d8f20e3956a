/*
 * Builds the home screen's two history lists: records parsed from the home history JSON, and
 * records made from each stored contact's chat history rows. Contacts are matched by trimmed name
 * to fill in relationship, contactId and scenario. The analysis column goes through the JSON parse
 * helpers, and created_at strings become epoch milliseconds.
 */
package com.drateto.chat

import androidx.compose.runtime.State
import com.drateto.chat.db.DatabaseHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal suspend fun loadHomeHistory(
    db: DatabaseHelper,
    historyJson: State<String>
): Pair<List<UnifiedHistoryRecord>, List<UnifiedHistoryRecord>> {
    val allContacts = db.getAllContacts()
    // Keys are trimmed names; if two contacts trim to the same name, associateBy keeps the later
    // one.
    val contactMap = allContacts.associateBy { it.name.trim() }
    val homeRecords = HomeHistoryStore.parseRecords(historyJson.value).map { home ->
        val firstOption = home.options.firstOrNull()
        // Used only when the matched contact has no usable relationship; a record with no options
        // gets the default literal.
        val fallbackScenario = firstOption?.scenario ?: "日常"
        val firstSuggestion = firstOption?.reply.orEmpty()
        // A blank relationship or the literal 未设置 counts as none, leaving an empty string.
        val relationship = contactMap[home.contactName.trim()]?.relationship
            ?.takeIf { it.isNotBlank() && it != "未设置" }
            .orEmpty()
        val scenario = relationship.ifBlank { fallbackScenario }
        UnifiedHistoryRecord(
            id = home.id,
            contactId = contactMap[home.contactName.trim()]?.contactId ?: "home",
            contactName = home.contactName.ifBlank { "首页记录" },
            conversationSummary = home.conversationSummary,
            imageUri = home.imageUri,
            ocrContent = home.analysisSubtext + " " + home.analysisTaboo,
            analysisSubtext = home.analysisSubtext,
            analysisTaboo = home.analysisTaboo,
            analysisSignal = home.analysisSignal,
            selectedOptionIndex = home.selectedOptionIndex,
            createdAt = home.createdAt,
            reply = firstSuggestion,
            isFavorite = home.isFavorite,
            scenario = getSceneForRelationship(scenario),
            relationship = relationship,
            options = home.options.map {
                OptionModel(label = it.label, reply = it.reply, scenario = it.scenario, nextMove = it.nextMove)
            }
        )
    }
    // One record per chat history row of every contact, with no selected option and never marked
    // favorite.
    val orphanRecords = allContacts.flatMap { contact ->
        db.getChatHistoryForContact(contact.contactId).map { history ->
            val analysis = history.analysis
            val subtext = analysis.parseSubtext()
            val taboo = analysis.parseTaboo()
            val signal = analysis.parseSignal()
            val rawScenario = contact.relationship
                ?.takeIf { it.isNotBlank() && it != "未设置" }
                ?: ""
            UnifiedHistoryRecord(
                id = history.id,
                contactId = contact.contactId,
                contactName = contact.name,
                imageUri = history.imageUri.orEmpty(),
                ocrContent = history.ocrContent.orEmpty(),
                analysisSubtext = subtext,
                analysisTaboo = taboo,
                analysisSignal = signal,
                selectedOptionIndex = null,
                createdAt = parseTimestamp(history.createdAt),
                reply = history.reply.orEmpty(),
                isFavorite = false,
                scenario = getSceneForRelationship(rawScenario),
                relationship = rawScenario
            )
        }
    }
    // First the home-JSON records, then the database records; neither list is sorted here.
    return homeRecords to orphanRecords
}

/** The scene label shown for a contact's relationship: romance stages, else the relationship. */
internal fun getSceneForRelationship(relationship: String): String =
    if (mapRelationshipToSceneAndStage(relationship).scene == "romance") "恋爱" else relationship.ifBlank { "日常" }

// chat_history.analysis holds a JSON object {subtext, taboo, signal}; plain text counts as subtext.
private fun String?.analysisJson(): JSONObject? = this?.let { runCatching { JSONObject(it) }.getOrNull() }

/**
 * JSON text yields its subtext field, which is empty when absent; non-JSON text is returned as is,
 * and null gives empty.
 */
internal fun String?.parseSubtext(): String = analysisJson()?.optString("subtext") ?: this.orEmpty()

/**
 * Empty unless the text parses as JSON with a taboo field.
 */
internal fun String?.parseTaboo(): String = analysisJson()?.optString("taboo").orEmpty()

/**
 * False for null, non-JSON text or a missing signal field.
 */
internal fun String?.parseSignal(): Boolean = analysisJson()?.optBoolean("signal", false) ?: false

/** chat_history.created_at is UTC ISO 8601 (yyyy-MM-ddTHH:mm:ssZ); 0 when it can't be read. */
internal fun parseTimestamp(createdAt: String): Long = runCatching {
    // The literal Z means the text is read as UTC, not device time; any other shape throws and
    // yields 0.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .parse(createdAt)!!.time
}.getOrDefault(0L)
