/*
 * Places the detail screen for one contact in the sheet and turns each of its callbacks into
 * writes on shared state: closing the sheet, flagging changed data, finishing a deletion, or
 * opening the membership sheet.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drateto.chat.db.DbContact

@Composable
internal fun ColumnScope.ContactSheetContent(
    contact: DbContact,
    selectedContactId: MutableState<String?>,
    hasVipAccess: Boolean,
    showDetailSheet: MutableState<Boolean>,
    refreshTrigger: MutableState<Int>,
    showMembershipSheet: MutableState<Boolean>
) {
    // Going back closes the sheet and clears the selection but leaves the refresh counter
    // unchanged.
    val onBackToList = remember(selectedContactId) { {
        showDetailSheet.value = false
        selectedContactId.value = null
    } }

    val onDataChanged = remember {
        { refreshTrigger.value = refreshTrigger.value + 1 }
    }

    // After a deletion the selection is cleared and the counter is bumped. For example, 4 becomes
    // 5, which marks the data as changed.
    val onDeleted = remember(selectedContactId) {
        {
            showDetailSheet.value = false
            selectedContactId.value = null
            refreshTrigger.value = refreshTrigger.value + 1
        }
    }

    val onOpenMembership = remember { { showMembershipSheet.value = true } }

    ContactDetailScreen(
        contact = contact,
        onBack = onBackToList,
        onDataChanged = onDataChanged,
        onDeleted = onDeleted,
        hasVipAccess = hasVipAccess,
        onOpenMembershipPage = onOpenMembership
    )
}
