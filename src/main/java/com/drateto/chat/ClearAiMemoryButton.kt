/*
 * Renders a text button with empty content whose click closes the clear-memory dialog and then
 * starts the clear-and-refresh sequence.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ClearAiMemoryButton(
    coroutineScope: CoroutineScope,
    context: Context,
    contact: DbContact,
    onContactUpdated: () -> Unit,
    showClearMemoryDialog: MutableState<Boolean>,
    toastMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>
) {
    TextButton(
        onClick = {
            showClearMemoryDialog.value = false
            coroutineScope.launch {
                clearAiMemoryAndRefresh(onContactUpdated, context, contact, toastMessage, refreshTrigger)
            }
        },
        content = { }
    )
}
