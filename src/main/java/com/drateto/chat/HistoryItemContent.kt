/*
 * Renders one history record as a card in a lazy list. Tapping the card fills two shared stores
 * under the record's id and then opens ReplyPanelActivity. In management mode, the toggle callback
 * edits the shared selection set, which both this class and its caller hold.
 */
package com.drateto.chat

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class HistoryItemContent(
    private val items: List<UnifiedHistoryRecord>,
    private val cardWidth: Dp,
    private val context: Context,
    private val selectedRecordIds: MutableState<Set<Long>>,
    private val managementMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items, or the lookup throws
        // IndexOutOfBoundsException.
        val record = items[index]
        // Reading selectedRecordIds.value during composition means any change to the set
        // recomposes this card with its new selected flag.
        val selected = record.id in selectedRecordIds.value
        ConsecutiveHistoryCard(
            record = record,
            maxWidth = cardWidth,
            managementMode = managementMode.value,
            isSelected = selected,
            onToggleSelect = {
                selectedRecordIds.value = if (selected) {
                    selectedRecordIds.value - record.id
                } else {
                    selectedRecordIds.value + record.id
                }
            },
            onClick = {
                ReplyPreviewStore.put(
                    ReplyPreviewStore.Preview(
                        requestId = record.id,
                        contactName = record.contactName,
                        conversationSummary = record.conversationSummary,
                        analysis = record.toAnalysisModel(),
                        options = record.toOptionModels(),
                        selectedOptionIndex = record.selectedOptionIndex
                    )
                )
                ImageReplyContextStore.put(
                    requestId = record.id,
                    imageUri = record.imageUri,
                    saveToHistory = false
                )
                val intent = Intent(context, ReplyPanelActivity::class.java).apply {
                    putExtra("extra_chat_messages", "[历史记录]")
                    putExtra("extra_contact_name", record.contactName)
                    putExtra("extra_timestamp", record.id)
                    putExtra("extra_image_uri", record.imageUri)
                }
                context.startActivity(intent)
            }
        )
    }
}
