/*
 * Turns each raw JSON string from a reply stream into a ReplyModel and passes it to a downstream
 * collector. emit hands the text to parse, which picks a model by the payload's "type" field and
 * forwards only non-null results. Payloads that are malformed, unmapped or incomplete are dropped.
 * Parse failures are logged with the raw text rather than thrown, so one bad chunk does not end
 * collection.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class ReplyStreamNotNullCollector(
    private val collector: FlowCollector<ReplyModel>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only parse is inside the try, so exceptions from the downstream emit, including
        // cancellation, still propagate.
        val model = try {
            parse(value)
        } catch (ex: Exception) {
            Log.e("ReplyGenerator", "解析流式响应失败: $value", ex)
            null
        }
        if (model != null) collector.emit(model)
    }

    /**
     * Returns null for a meta payload without an id, and for an unknown type that carries no
     * failure signal; invalid JSON makes the JSONObject constructor throw, which emit catches.
     */
    private fun parse(value: String): ReplyModel? {
        val json = JSONObject(value)
        return when (json.optString("type")) {
            "conversation" -> {
                val data = json.optJSONObject("data")
                // optString yields an empty string for missing keys, so each ifBlank falls
                // through: the top-level value wins and the nested "data" value is used only when
                // it is blank.
                val contactName = json.optString("contact_name").ifBlank { data?.optString("contact_name").orEmpty() }
                val summary = json.optString("conversation_summary")
                    .ifBlank { data?.optString("conversation_summary").orEmpty() }
                    .ifBlank { json.optString("summary") }
                    .ifBlank { data?.optString("summary").orEmpty() }
                ConversationModel(contactName = contactName, conversationSummary = summary)
            }
            "analysis" -> {
                val situation = json.optString("situation")
                val intent = json.optString("intent")
                val strategy = json.optString("strategy")
                val language = json.optString("language")
                val data = json.optJSONObject("data")
                // Unlike the conversation branch, the contact name here is read only from the top
                // level, camelCase first.
                val contactName = json.optString("contactName")
                    .ifBlank { json.optString("contact_name") }
                val summary = json.optString("conversation_summary")
                    .ifBlank { data?.optString("conversation_summary").orEmpty() }
                    .ifBlank { json.optString("conversationSummary") }
                    .ifBlank { data?.optString("conversationSummary").orEmpty() }
                    .ifBlank { json.optString("summary") }
                    .ifBlank { data?.optString("summary").orEmpty() }
                    .ifBlank { json.optString("title") }
                    .ifBlank { data?.optString("title").orEmpty() }
                // If either situation or intent is present, both labelled lines are written, even
                // when one is empty; raw "subtext" is used only when both are blank.
                val subtext = if (situation.isBlank() && intent.isBlank()) {
                    json.optString("subtext")
                } else {
                    "【局势】$situation\n【意图】$intent"
                }
                // A non-blank strategy replaces any "taboo" value.
                val taboo = if (strategy.isNotBlank()) "【策略】$strategy" else json.optString("taboo")
                AnalysisModel(
                    signal = json.optBoolean("signal", false),
                    subtext = subtext,
                    taboo = taboo,
                    situation = situation,
                    intent = intent,
                    strategy = strategy,
                    language = language,
                    emotion = json.optString("emotion"),
                    contactName = contactName,
                    conversationSummary = summary
                )
            }
            "reply" -> {
                val replyText = json.optString("reply")
                val tactics = json.optString("tactics")
                // A single reply has no separate scenario or next move, so tactics fills all three
                // fields under the fixed default label.
                OptionModel(label = "建议", reply = replyText, scenario = tactics, nextMove = tactics, tactics = tactics)
            }
            "options" -> {
                val label = json.optString("label")
                val reply = json.optString("reply")
                val scenario = json.optString("scenario")
                val nextMove = json.optString("next_move")
                val tactics = json.optString("tactics")
                // For example, scenario "" with tactics "t" gives scenario "t".
                OptionModel(
                    label = label.ifBlank { "建议" },
                    reply = reply,
                    scenario = scenario.ifBlank { tactics },
                    nextMove = nextMove.ifBlank { tactics },
                    tactics = tactics
                )
            }
            "meta", "mata" -> {
                val id = json.optString("id")
                // A meta payload with a blank or missing id is dropped.
                if (id.isBlank()) null else MetaModel(id = id)
            }
            "error", "failed" -> {
                val message = json.optString("message")
                    .ifBlank { json.optString("error") }
                    .ifBlank { json.optString("msg") }
                    .ifBlank { "AI生成失败" }
                // A missing code defaults to 0.
                ErrorModel(message = message, code = json.optInt("code", 0))
            }
            "done" -> DoneModel()
            else -> {
                // Payloads of unknown type can still signal a failure through "status" or "error"
                val status = json.optString("status")
                // has("error") is true even when the value is blank; then the message falls
                // through to the default text.
                if (status == "failed" || status == "error" || json.has("error")) {
                    val message = json.optString("message")
                        .ifBlank { json.optString("error") }
                        .ifBlank { json.optString("msg") }
                        .ifBlank { "AI生成失败" }
                    ErrorModel(message = message, code = json.optInt("code", 0))
                } else {
                    null
                }
            }
        }
    }
}
