/*
 * Turns each raw text line from an upstream flow into at most one VisionUnderstandingEvent and
 * forwards it to the downstream collector. A line is first unwrapped if it arrives as a quoted
 * string, then parsed as JSON, and its "type" field chooses the event. Conversation payloads are
 * put together from fields that may sit at the top level or under "data", with top-level values
 * taking priority. Lines that fail to parse, or that have an unknown or missing type, are logged
 * or ignored and never reach downstream.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class VisionUnderstandingFlowCollector(
    private val downstream: FlowCollector<VisionUnderstandingEvent>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val line = value
        Log.d("ReplyGenerator", "[VISION-PARSE] Parsing line: ${line.take(100)}...")
        val event: VisionUnderstandingEvent? = try {
            // A line may arrive as a quoted JSON string with escaped quotes
            val payloadJson = if (line.startsWith("\"") && line.endsWith("\"")) {
                // Only the surrounding quotes and escaped quotes are undone, so
                // "{\"type\":\"done\"}" becomes {"type":"done"}. Other escape sequences are left
                // as they are.
                line.substring(1, line.length - 1).replace("\\\"", "\"")
            } else {
                line
            }
            val obj = JSONObject(payloadJson)
            // optString gives an empty string when "type" is absent, so the else branch returns
            // null and the line is dropped.
            when (obj.optString("type")) {
                "thinking" -> {
                    val content = obj.optString("content")
                    VisionUnderstandingEvent.Thinking(content)
                }
                "detect" -> {
                    val isChat = obj.optBoolean("is_chat_page", false)
                    VisionUnderstandingEvent.Detect(isChat)
                }
                "conversation" -> {
                    val dataObj = obj.optJSONObject("data")
                    // The top-level flag wins; the copy under "data" is only the default, and
                    // false is used if neither is present.
                    val shouldUseMemory = obj.optBoolean(
                        "should_use_memory",
                        dataObj?.optBoolean("should_use_memory", false) ?: false
                    )

                    var contactName = obj.optString("contact_name", "")
                    if (contactName.isBlank()) {
                        contactName = dataObj?.optString("contact_name", "") ?: ""
                    }
                    if (contactName.isBlank()) contactName = "对方"

                    // Fields are looked up at the top level first, then under "data"
                    var conversationSummary = obj.optString("conversation_summary", "")
                    // The first non-blank value wins, in this order: conversation_summary, then
                    // conversationSummary, then summary, each checked at the top level before
                    // "data". If all are blank the summary stays empty.
                    if (conversationSummary.isBlank()) {
                        conversationSummary = dataObj?.optString("conversation_summary", "") ?: ""
                    }
                    if (conversationSummary.isBlank()) {
                        conversationSummary = obj.optString("conversationSummary", "")
                    }
                    if (conversationSummary.isBlank()) {
                        conversationSummary = dataObj?.optString("conversationSummary", "") ?: ""
                    }
                    if (conversationSummary.isBlank()) {
                        conversationSummary = obj.optString("summary", "")
                    }
                    if (conversationSummary.isBlank()) {
                        conversationSummary = dataObj?.optString("summary", "") ?: ""
                    }

                    // A top-level "messages" array is used in preference to the one under "data";
                    // if neither exists, the message list stays empty.
                    val messagesArray = obj.optJSONArray("messages")
                        ?: dataObj?.optJSONArray("messages")
                    val messages = mutableListOf<WeChatMessage>()

                    if (messagesArray != null) {
                        for (i in 0 until messagesArray.length()) {
                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole line.
                            val item = messagesArray.optJSONObject(i) ?: continue
                            val sender = item.optString("sender")
                            val text = item.optString("text")
                            val xwho = when (sender.lowercase()) {
                                "me", "self" -> "Me"
                                "other" -> "Other"
                                else -> "System"
                            }
                            val wxid = when {
                                xwho == "Me" -> "自己"
                                // Other messages carry the resolved contact name, so they match
                                // the contactName in the result.
                                xwho == "Other" -> contactName
                                else -> "System"
                            }
                            val type = if (xwho == "System") com.drateto.chat.MsgType.TIME else com.drateto.chat.MsgType.TEXT
                            messages.add(WeChatMessage(type, xwho, wxid, text))
                        }
                    }

                    val result = ModelApiClient.ScreenshotAnalysisResult(
                        true,
                        shouldUseMemory,
                        contactName,
                        messages,
                        conversationSummary
                    )
                    VisionUnderstandingEvent.Conversation(result)
                }
                "done" -> VisionUnderstandingEvent.Done
                else -> null
            }
        } catch (e: Exception) {
            // Any exception while parsing is logged with the full line and turns into null.
            Log.e("ReplyGenerator", "[VISION-PARSE] Parse error: $line", e)
            null
        }
        // The emit is outside the try, so exceptions thrown downstream propagate instead of being
        // logged as parse errors.
        event?.let { downstream.emit(it) }
    }
}
