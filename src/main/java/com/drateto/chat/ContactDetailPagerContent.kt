/*
 * Renders one page of a contact detail pager: page 0 gets the memory tab, and any other page gets
 * the hooks tab. The contact, memories, summary and hooks are MutableState objects owned by the
 * caller. Their current values are read during each composition and handed to the tab composables.
 * The callbacks built here either write back into shared states (popover type, dialog fields,
 * toast text) or launch suspend helpers on the given coroutine scope. Those helpers receive the
 * toast and refresh-trigger states so they can report results and prompt a reload.
 */
package com.drateto.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactMemory
import com.drateto.chat.db.DbContactMemoryHook
import com.drateto.chat.db.DbContactSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContactDetailPagerContent(
    private val isVip: Boolean,
    private val themeColor: Color,
    private val onUpgradeClick: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onContactUpdated: () -> Unit,
    private val appPreferences: AppPreferences,
    private val currentContactState: MutableState<DbContact>,
    private val memoriesState: MutableState<List<DbContactMemory>>,
    private val summaryState: MutableState<DbContactSummary?>,
    private val infoPopoverTypeState: MutableState<String?>,
    private val toastMessageState: MutableState<String>,
    private val refreshTriggerState: MutableState<Int>,
    private val editingTextPropertyTitleState: MutableState<String?>,
    private val editingTextPropertyKeyState: MutableState<String?>,
    private val editingTextPropertyValueState: MutableState<String>,
    private val editingPickerPropertyKeyState: MutableState<String?>,
    private val editingPickerPropertyValueState: MutableState<String>,
    private val hooksState: MutableState<List<DbContactMemoryHook>>
) {

    /**
     * The pager scope argument is accepted but never used; only the page index decides what is
     * drawn.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // The first page shows the memory tab, every other page the hooks tab
        if (page == 0) {
            // Remembered without keys, so the same lambda instance survives recompositions; it
            // only stores the popover type in the shared state.
            val onShowInfoPopover = remember<(String) -> Unit> {
                { type ->
                    infoPopoverTypeState.value = type
                }
            }
            // Keyed on scope, context and callback, so a fresh lambda is built when any of them
            // changes; each call launches its own coroutine instead of waiting for an earlier
            // save.
            val onAutoSaveContact = remember<(DbContact) -> Unit>(coroutineScope, context, onContactUpdated) {
                { updatedContact ->
                    coroutineScope.launch { saveContactProfile(updatedContact, onContactUpdated, context, currentContactState) }
                }
            }
            // The memory id goes to deleteLongTermMemory together with the contact, preferences,
            // toast and refresh states that the helper needs.
            val onEditMemory = remember<(String) -> Unit>(coroutineScope, context, appPreferences, onContactUpdated) {
                { memoryId ->
                    coroutineScope.launch { deleteLongTermMemory(
                        context,
                        memoryId,
                        currentContactState,
                        appPreferences,
                        toastMessageState,
                        refreshTriggerState,
                        onContactUpdated
                    ) }
                }
            }
            // Key-less remember is enough here because the lambda only touches state fields of
            // this class, which never change.
            val onOpenTextPropertyDialog = remember<(String, String, String?) -> Unit> {
                { title, key, currentValue ->
                    editingTextPropertyTitleState.value = title
                    editingTextPropertyKeyState.value = key
                    // A null current value becomes an empty string, so the text field state never
                    // holds null.
                    editingTextPropertyValueState.value = currentValue ?: ""
                }
            }
            val onOpenPickerPropertyDialog = remember<(String, String?) -> Unit> {
                { key, currentValue ->
                    editingPickerPropertyKeyState.value = key
                    // Same null-to-empty rule as the text dialog, applied to the picker value.
                    editingPickerPropertyValueState.value = currentValue ?: ""
                }
            }
            // Because the state values are read here during composition, a change to any of them
            // recomposes this page.
            MemoryTabContent(
                currentContactState.value,
                memoriesState.value,
                summaryState.value,
                isVip,
                themeColor,
                onUpgradeClick,
                onShowInfoPopover,
                onAutoSaveContact,
                onEditMemory,
                onOpenTextPropertyDialog,
                onOpenPickerPropertyDialog
            )
        } else {
            // For pages other than 0, only the contact name and the hook list are needed.
            val name = currentContactState.value.name
            val hooks = hooksState.value
            // Keyed only on context; the toast state is a constructor field and stays the same
            // across recompositions.
            val onCopyGreeting = remember<(String) -> Unit>(context) {
                { greeting ->
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("AI问候语", greeting)
                    // The copied greeting replaces whatever the primary clip held before.
                    clipboard.setPrimaryClip(clip)
                    // Confirmation is shown by writing to the shared toast state rather than
                    // through a platform toast.
                    toastMessageState.value = "已复制 AI 问候语"
                }
            }
            // The hook id is passed to deleteHookReminder on the scope, with the toast and refresh
            // states it reports through.
            val onHookAction = remember<(String) -> Unit>(coroutineScope, context) {
                { hookId ->
                    coroutineScope.launch { deleteHookReminder(
                        context,
                        hookId,
                        toastMessageState,
                        refreshTriggerState
                    ) }
                }
            }
            HooksTabContent(name, hooks, themeColor, onCopyGreeting, onHookAction)
        }
    }

}
