/*
 * Builds a history record for a finished streamed reply, stores it at the front of the home
 * history, and may also update the contact database. The summary and the contact name are each
 * picked from a priority chain: the live Compose state first, then the passed-in value, then the
 * analysis, and finally fixed fallbacks. After the record is prepended, the image reply context
 * for the same request id is consumed. Only on the first save, and only with a name outside the
 * excluded set, does it switch to the IO dispatcher to find or create the contact and update its
 * chat statistics.
 */
package com.drateto.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveStreamingReply(context: Context, effectiveHistoryImageUri: String, finalAnalysis: AnalysisModel, conversationSummary: String, finalOptions: List<OptionModel>, contactName: String, appPreferences: AppPreferences, historyRequestId: Long, isFirstSave: Boolean, currentConversationSummary: MutableState<String>, currentContactName: MutableState<String>, selectedOptionIndex: MutableState<Int?>, shouldUseMemory: Boolean) {
                                        // Image width and height are read from the stored URI
                                        // string and saved with the record.
                                        val (width, height) = HomeHistoryStore.readImageBounds(context, Uri.parse(effectiveHistoryImageUri))
                                        val cleanSubtext = finalAnalysis.subtext.replace(Regex("【.*?】"), "").trim()

                                        // The first non-blank source wins; for example, with blank
                                        // state and parameter summaries and a blank analysis
                                        // summary but a 50-character first reply, the summary is
                                        // that reply's first 30 characters.
                                        val finalSummary = when {
                                            currentConversationSummary.value.isNotBlank() -> currentConversationSummary.value
                                            conversationSummary.isNotBlank() -> conversationSummary
                                            finalAnalysis.conversationSummary.isNotBlank() -> finalAnalysis.conversationSummary
                                            finalOptions.firstOrNull()?.reply?.isNotBlank() == true -> finalOptions.first().reply.take(30)
                                            else -> "对话记录"
                                        }
                                        // The first two sources must avoid four fixed names, while
                                        // the analysis name is checked against only two of them;
                                        // the fallback checks blankness alone, so it can still
                                        // return an excluded name.
                                        val finalContactName = when {
                                            currentContactName.value.isNotBlank() && currentContactName.value != "首页记录" && currentContactName.value != "聊天记录" && currentContactName.value != "未知" && currentContactName.value != "对方" -> currentContactName.value
                                            contactName.isNotBlank() && contactName != "首页记录" && contactName != "聊天记录" && contactName != "未知" && contactName != "对方" -> contactName
                                            finalAnalysis.contactName.isNotBlank() && finalAnalysis.contactName != "未知" && finalAnalysis.contactName != "对方" -> finalAnalysis.contactName
                                            else -> currentContactName.value.ifBlank { contactName }
                                        }
                                        // The request id is reused as the creation time.
                                        val record = HomeHistoryRecordPayload(
                                            id = historyRequestId,
                                            imageUri = effectiveHistoryImageUri,
                                            createdAt = historyRequestId,
                                            analysisSubtext = finalAnalysis.subtext,
                                            analysisTaboo = finalAnalysis.taboo,
                                            analysisSignal = finalAnalysis.signal,
                                            selectedOptionIndex = selectedOptionIndex.value,
                                            options = finalOptions.map { option ->
                                                HomeHistoryOption(
                                                    label = option.label,
                                                    reply = option.reply,
                                                    scenario = option.scenario,
                                                    nextMove = option.nextMove
                                                )
                                            },
                                            imageWidth = width,
                                            imageHeight = height,
                                            contactName = finalContactName,
                                            conversationSummary = finalSummary
                                        )
                                        // The record is stored first, and then the image reply
                                        // context keyed by the same request id is consumed.
                                        HomeHistoryStore.prependRecord(appPreferences, record)
                                        ImageReplyContextStore.consume(historyRequestId)

                                        // 只在首次保存且联系人名有效时才更新联系人列表
                                        if (isFirstSave && finalContactName.isNotBlank() && finalContactName != "首页记录" && finalContactName != "聊天记录" && finalContactName != "未知" && finalContactName != "对方") {
                                            // Database calls run on the IO dispatcher, and the
                                            // function suspends until they finish.
                                            withContext(Dispatchers.IO) {
                                                val db = DatabaseHelper.getInstance(context)
                                                // Contacts are matched by name, so a repeated name
                                                // reuses the stored contact instead of creating
                                                // another.
                                                var existingContact = db.getContactByName(finalContactName)

                                                // A missing contact is created only when memory is
                                                // enabled; otherwise existingContact stays null and
                                                // nothing in the database changes.
                                                if (existingContact == null && shouldUseMemory) {
                                                    val currentTime = db.getIso8601Timestamp()
                                                    // The id joins the current millisecond time with a
                                                    // random number from 1000 to 9999, giving the form
                                                    // u_<millis>_<four digits>.
                                                    val newContact = DbContact(
                                                        contactId = "u_${System.currentTimeMillis()}_${(1000..9999).random()}",
                                                        name = finalContactName,
                                                        createdAt = currentTime,
                                                        updatedAt = currentTime
                                                    )
                                                    db.saveContact(newContact)
                                                    // Pointing existingContact at the new contact lets
                                                    // the block below record its first chat.
                                                    existingContact = newContact
                                                }

                                                if (existingContact != null) {
                                                    val currentTime = db.getIso8601Timestamp()
                                                    // The last chat time and the chat count change the
                                                    // same way for new and found contacts.
                                                    db.updateContactLastChatTime(existingContact.contactId, currentTime)
                                                    db.incrementChatCount(existingContact.contactId)
                                                    // Listeners are told only after both writes are
                                                    // issued.
                                                    ContactDataNotifier.notifyChanged()
                                                }
                                            }
                                        }

}
