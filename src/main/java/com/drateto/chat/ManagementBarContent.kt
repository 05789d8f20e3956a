/*
 * Draws one of two toolbars, chosen by isManagement: a search field with an edit button, or a
 * management row with a select-all toggle, a selection counter that opens delete confirmation, and
 * a close button. The class keeps no state of its own. It reads and writes the MutableState
 * holders it is given, so the composables sharing those holders recompose together. The edit
 * button saves the current time range and bar index before overwriting them. The caller's
 * exitManagementMode callback handles leaving the mode, and deletion happens elsewhere once
 * showDeleteConfirmDialog is set.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * filteredHistory is a plain list taken at construction, so select-all works on the records given
 * when this instance was built, not on later changes.
 */
internal class ManagementBarContent(
    private val savedTimeRange: MutableState<String>,
    private val timeRange: MutableState<String>,
    private val savedBarIndex: MutableState<Int?>,
    private val selectedBarIndex: MutableState<Int?>,
    private val managementMode: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val filteredHistory: List<UnifiedHistoryRecord>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val exitManagementMode: () -> Unit,
    private val selectedRecordIds: MutableState<Set<Long>>,
) {

    @Composable
    operator fun invoke(
        it: AnimatedContentScope,
        isManagement: Boolean
    ){
        if (!isManagement) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = ContactsCardBg2,
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    content = ManagementSearchContent(searchQuery = searchQuery),
                )
                // The saved holders must be written before timeRange and selectedBarIndex are
                // replaced, otherwise the previous filter would be lost; setting the bar index to
                // null leaves no bar selected while all records are shown.
                Surface(
                    shape = CircleShape,
                    color = ContactsCardBg2,
                    modifier = Modifier.size(46.dp),
                    onClick = {
                        // Keep the current filter, then switch to showing all records while managing
                        val currentTimeRange = timeRange.value
                        val currentBarIndex = selectedBarIndex.value

                        savedTimeRange.value = currentTimeRange
                        savedBarIndex.value = currentBarIndex

                        timeRange.value = "所有内容"
                        selectedBarIndex.value = null
                        managementMode.value = true
                    },
                    content = {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = null
                            )
                        }
                    },
                )
            }
        }
        else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Converting to a set collapses duplicate ids, so a record listed twice counts
                // once.
                val allRecordIds = filteredHistory.map { it.id }.toSet()
                // The non-empty check matters because containsAll of an empty set is always true,
                // so an empty history would otherwise show as fully selected; a selection of
                // {1,2,3} against filtered ids {1,2} counts as all selected.
                val isAllSelected = selectedRecordIds.value.containsAll(allRecordIds) && allRecordIds.isNotEmpty()
                // Clicking while everything is selected clears the whole selection, including ids
                // outside the filtered list; otherwise the selection becomes exactly the filtered
                // ids, dropping any others.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = ContactsCardBg2,
                    onClick = {
                        selectedRecordIds.value = if (isAllSelected) {
                            emptySet()
                        } else {
                            allRecordIds
                        }
                    },
                    content = ManagementSelectAllContent(isAllSelected = isAllSelected)
                )
                // The enabled flag and the click-time check both guard against an empty selection,
                // so the confirmation dialog can only open when at least one id is selected.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = ContactsCardBg2,
                    onClick = {
                        if(selectedRecordIds.value.isNotEmpty()) {
                            showDeleteConfirmDialog.value = true
                        }
                    },
                    enabled = selectedRecordIds.value.isNotEmpty(),
                    content = ManagementSelectedCountContent(selectedRecordIds)
                )
                // Closing is delegated entirely to the caller, which decides how saved filter
                // values are restored and the selection is reset.
                Surface(
                    shape = CircleShape,
                    color = ContactsPrimary,
                    modifier = Modifier.size(46.dp),
                    onClick = exitManagementMode,
                    content = {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null
                            )
                        }
                    },
                )
            }
        }
    }
}
