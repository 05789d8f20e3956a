/*
 * Callable that toggles one record's id in the shared selection set, based on the isSelected value
 * captured at construction.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState

// 记录选择切换
internal class RecordSelectionToggle(
    private val isSelected: Boolean,
    private val record: UnifiedHistoryRecord,
    private val selectedRecordIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set instead of mutating the old one, so readers of the state see the
        // change.
        selectedRecordIds.value =
            if (isSelected) selectedRecordIds.value - record.id else selectedRecordIds.value + record.id
    }
}
