/*
 * Turns each raw text line of a streamed reply into a typed ReplyModel and passes it on to a
 * downstream collector. A line may carry a "data:" prefix and may be wrapped as a quoted JSON
 * string. After stripping both, its "type" field chooses which model is built. Lines that fail to
 * parse, "memory" lines, and unknown types without error markers produce nothing, so downstream
 * receives only mapped models.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class ReplyStreamCollector(
    private val downstream: FlowCollector<ReplyModel>,
    private val contactName: String
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only the first 100 characters are logged, which keeps long payload lines short in the
        // log.
        Log.d("ReplyGenerator", "[V2-SESSION-PARSE] Parsing line: ${value.take(100)}...")
        val model = try {
            // Removes the five-character "data:" prefix, so "data: {...}" becomes " {...}"; the
            // trim below removes the leftover space.
            var raw = if (value.startsWith("data:")) value.substring(5) else value
            raw = raw.trim()
            // A line may arrive as a quoted JSON string; unwrap it and unescape inner quotes
            if (raw.startsWith("\"") && raw.endsWith("\"")) {
                raw = raw.substring(1, raw.length - 1).replace("\\\"", "\"")
            }
            val obj = JSONObject(raw)
            // optString yields an empty string when "type" is absent, so such lines fall through
            // to the else branch.
            when (obj.optString("type")) {
                "meta", "mata" -> obj.optString("id").takeIf { it.isNotBlank() }?.let { MetaModel(it) }
                "reply" -> {
                    val reply = obj.optString("reply")
                    val tactics = obj.optString("tactics")
                    // A "reply" line has no separate scenario or next move, so its tactics text
                    // fills all three fields under a fixed label.
                    OptionModel(label = "建议", reply = reply, scenario = tactics, nextMove = tactics, tactics = tactics)
                }
                "options" -> OptionModel(
                    label = obj.optString("label"),
                    reply = obj.optString("reply"),
                    scenario = obj.optString("scenario"),
                    nextMove = obj.optString("next_move"),
                    tactics = obj.optString("tactics")
                )
                "analysis" -> {
                    val situation = obj.optString("situation")
                    val intent = obj.optString("intent")
                    val strategy = obj.optString("strategy")
                    val language = obj.optString("language")
                    val emotion = obj.optString("emotion")
                    val contactNameField = obj.optString("contactName").ifBlank { obj.optString("contact_name") }
                    val dataObj = obj.optJSONObject("data")
                    // Takes the first non-blank of the snake_case, camelCase, "summary" and
                    // "title" keys, checking the top level before the nested "data" object at each
                    // step.
                    val conversationSummary = obj.optString("conversation_summary")
                        .ifBlank { dataObj?.optString("conversation_summary").orEmpty() }
                        .ifBlank { obj.optString("conversationSummary") }
                        .ifBlank { dataObj?.optString("conversationSummary").orEmpty() }
                        .ifBlank { obj.optString("summary") }
                        .ifBlank { dataObj?.optString("summary").orEmpty() }
                        .ifBlank { obj.optString("title") }
                        .ifBlank { dataObj?.optString("title").orEmpty() }
                    // The constructor's contactName is used only when the line carries neither
                    // contactName nor contact_name.
                    AnalysisModel(
                        subtext = "【局势】$situation\n【意图】$intent",
                        taboo = "【策略】$strategy",
                        signal = obj.optBoolean("signal", false),
                        situation = situation,
                        intent = intent,
                        strategy = strategy,
                        language = language,
                        emotion = emotion,
                        contactName = contactNameField.ifBlank { contactName },
                        conversationSummary = conversationSummary
                    )
                }
                "conversation" -> {
                    val dataObj = obj.optJSONObject("data")
                    val contactNameField = obj.optString("contact_name").ifBlank { dataObj?.optString("contact_name").orEmpty() }
                    val summary = obj.optString("conversation_summary")
                        .ifBlank { dataObj?.optString("conversation_summary").orEmpty() }
                        .ifBlank { obj.optString("summary") }
                        .ifBlank { dataObj?.optString("summary").orEmpty() }
                    ConversationModel(contactNameField, summary)
                }
                "memory" -> null
                "detect" -> DetectModel(obj.optBoolean("is_chat_page", obj.optBoolean("isChatPage", false)))
                "error", "failed" -> {
                    // The message comes from "message", then "error", then "msg", with fixed
                    // default text last; a missing code becomes 0.
                    val msg = obj.optString("message").ifBlank { obj.optString("error") }.ifBlank { obj.optString("msg") }.ifBlank { "AI生成失败" }
                    val code = obj.optInt("code", 0)
                    ErrorModel(msg, code)
                }
                else -> {
                    val status = obj.optString("status")
                    // A line with an unrecognised type still becomes an error when its status is
                    // "error" or "failed", or when it has any "error" key.
                    if (status == "error" || status == "failed" || obj.has("error")) {
                        val msg = obj.optString("message").ifBlank { obj.optString("error") }.ifBlank { obj.optString("msg") }.ifBlank { "AI生成失败" }
                        val code = obj.optInt("code", 0)
                        ErrorModel(msg, code)
                    } else null
                }
            }
        } catch (e: Exception) {
            // A malformed line is logged in full and dropped, so one bad line does not end the
            // stream.
            Log.e("ReplyGenerator", "[V2-SESSION-PARSE] Parse error: $value", e)
            null
        }
        // The emit sits outside the try, so exceptions thrown by downstream propagate and are not
        // logged as parse errors.
        if (model != null) downstream.emit(model)
    }
}
