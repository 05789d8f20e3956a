/*
 * Turns a stream of text lines, each holding one JSON object, into ReplyModel values for a
 * downstream collector. emit casts each value to String and passes it to parseLine. It forwards
 * only a non-null result, so lines that fail to parse, or whose type is not recognized, are logged
 * and dropped. parseLine strips one layer of surrounding quotes, reads the "type" field and builds
 * a MetaModel, AnalysisModel, OptionModel, ConversationModel or ErrorModel, filling missing fields
 * from other keys or fixed defaults. The only state is the downstream collector, so each line is
 * handled on its own, in arrival order.
 */
package com.drateto.chat

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * ImageChatReplyCollector - 图像聊天回复收集器
 * 
 * 目的：
 * 解析 JSON 并转换为对应的 ReplyModel
 * 
 * 设计：
 * - 输入：JSON字符串
 * - 输出：对应的ReplyModel实例
 * - 职责：根据type字段创建对应的ReplyModel子类型
 * 
 * 转换：
 * - meta / mata → MetaModel
 * - analysis → AnalysisModel
 * - options / reply → OptionModel
 * - conversation → ConversationModel
 * - failed / error → ErrorModel
 * 
 * @param collector 下游收集器
 */
class ImageChatReplyCollector<T>(
    private val collector: FlowCollector<ReplyModel>
) : FlowCollector<T> {
    
    override suspend fun emit(value: T) {
        // Each value must be a String; the cast sits outside the try block below, so a failed cast
        // reaches the upstream collect rather than being logged and skipped.
        val json = value as String
        Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Parsing line: ${json.take(100)}...")
        
        // Parse failures, such as invalid JSON raising a JSONException, become null here, which
        // keeps one bad line from ending the whole flow.
        val reply = try {
            parseLine(json)
        } catch (e: Exception) {
            Log.e("ReplyGenerator", "[IMAGE-CHAT-PARSE] Parse error: $json", e)
            null
        }
        
        // Downstream emit runs outside the try, so exceptions thrown by the downstream collector
        // still propagate.
        reply?.let { 
            collector.emit(it)
        }
    }

    private fun parseLine(json: String): ReplyModel? {
        // A line wrapped in quotes such as "{\"type\":\"meta\"}" becomes {"type":"meta"}; only \"
        // is unescaped, other escape sequences are kept as they are.
        val unescaped = if (json.startsWith("\"") && json.endsWith("\"")) {
            json.substring(1, json.length - 1).replace("\\\"", "\"")
        } else {
            json
        }
        Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Unescaped: ${unescaped.take(100)}...")
        
        val obj = JSONObject(unescaped)
        // optString returns an empty string for a missing key, so a line without "type" falls
        // through to the else branch.
        val type = obj.optString("type")
        
        Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Type: $type")

        return when (type) {
            "meta", "mata" -> {
                val sessionId = obj.optString("id")
                // A meta line with a blank or missing id produces no model at all.
                if (sessionId.isNotBlank()) {
                    Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Created MetaModel with sessionId: $sessionId")
                    MetaModel(sessionId)
                } else {
                    Log.w("ReplyGenerator", "[IMAGE-CHAT-PARSE] Meta type missing id")
                    null
                }
            }
            "analysis" -> {
                val data = obj.optJSONObject("data")
                val situation = obj.optString("situation")
                val intent = obj.optString("intent")
                val strategy = obj.optString("strategy")
                val language = obj.optString("language")
                val emotion = obj.optString("emotion")
                // The camelCase key is tried first, then the snake_case key.
                val contactName = obj.optString("contactName").ifBlank { obj.optString("contact_name") }
                // The first non-blank value wins, in this order: conversation_summary,
                // conversationSummary, summary, then title, each read from the top level before
                // the nested "data" object; for example, if only data.title is "X", the summary
                // becomes "X".
                val conversationSummary = obj.optString("conversation_summary").ifBlank {
                    data?.optString("conversation_summary").orEmpty()
                }.ifBlank {
                    obj.optString("conversationSummary").ifBlank {
                        data?.optString("conversationSummary").orEmpty()
                    }
                }.ifBlank { obj.optString("summary") }.ifBlank {
                    data?.optString("summary").orEmpty()
                }.ifBlank { obj.optString("title") }.ifBlank {
                    data?.optString("title").orEmpty()
                }
                // With situation "A" and intent blank, subtext is "【局势】A\n【意图】"; the raw "subtext"
                // field is used only when both are blank.
                val subtext = if (situation.isNotBlank() || intent.isNotBlank()) {
                    "【局势】${situation}\n【意图】${intent}"
                } else {
                    obj.optString("subtext")
                }
                // A non-blank strategy replaces the raw "taboo" field.
                val taboo = if (strategy.isNotBlank()) {
                    "【策略】${strategy}"
                } else {
                    obj.optString("taboo")
                }
                val signal = obj.optBoolean("signal", false)

                val analysis = AnalysisModel(
                    subtext = subtext,
                    taboo = taboo,
                    signal = signal,
                    situation = situation,
                    intent = intent,
                    strategy = strategy,
                    language = language,
                    emotion = emotion,
                    contactName = contactName,
                    conversationSummary = conversationSummary
                )
                Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Created AnalysisModel")
                analysis
            }
            "options" -> {
                val label = obj.optString("label")
                val reply = obj.optString("reply")
                // scenario and nextMove each fall back to the tactics text when their own key is
                // blank.
                val scenario = obj.optString("scenario").ifBlank { obj.optString("tactics") }
                val nextMove = obj.optString("next_move").ifBlank { obj.optString("tactics") }
                val tactics = obj.optString("tactics")

                val option = OptionModel(
                    label = label.ifBlank { "建议" },
                    reply = reply,
                    scenario = scenario,
                    nextMove = nextMove,
                    tactics = tactics
                )
                Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Created OptionModel from options")
                option
            }
            "reply" -> {
                // A "reply" line carries no label or scenario keys, so it gets the fixed label and
                // copies tactics into scenario, nextMove and tactics.
                val reply = obj.optString("reply")
                val tactics = obj.optString("tactics")
                val option = OptionModel(
                    label = "建议",
                    reply = reply,
                    scenario = tactics,
                    nextMove = tactics,
                    tactics = tactics
                )
                Log.d("ReplyGenerator", "[IMAGE-CHAT-PARSE] Created OptionModel from reply")
                option
            }
            "conversation" -> {
                val data = obj.optJSONObject("data")
                // Unlike the analysis branch, only snake_case keys are read here, and title is not
                // used as a summary fallback.
                val contactName = obj.optString("contact_name").ifBlank {
                    data?.optString("contact_name").orEmpty()
                }
                val conversationSummary = obj.optString("conversation_summary").ifBlank {
                    data?.optString("conversation_summary").orEmpty()
                }.ifBlank { obj.optString("summary") }.ifBlank {
                    data?.optString("summary").orEmpty()
                }
                ConversationModel(
                    contactName = contactName,
                    conversationSummary = conversationSummary
                )
            }
            "failed", "error" -> {
                // The message comes from message, then error, then msg, then the fixed default
                // text; code defaults to 0.
                val message = obj.optString("message").ifBlank { obj.optString("error") }.ifBlank { obj.optString("msg") }
                ErrorModel(
                    message = message.ifBlank { "AI生成失败" },
                    code = obj.optInt("code", 0)
                )
            }
            else -> {
                val status = obj.optString("status")
                when {
                    // A line with no known type still counts as an error when status is "failed"
                    // or "error", or when an "error" key exists with any value.
                    status == "failed" || status == "error" || obj.has("error") -> ErrorModel(
                        message = obj.optString("message").ifBlank { obj.optString("error") }.ifBlank { obj.optString("msg") }.ifBlank { "AI生成失败" },
                        code = obj.optInt("code", 0)
                    )
                    else -> {
                        Log.w("ReplyGenerator", "[IMAGE-CHAT-PARSE] Unknown type: $type")
                        null
                    }
                }
            }
        }
    }
}
