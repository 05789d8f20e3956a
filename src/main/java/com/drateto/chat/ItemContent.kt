/*
 * Renders one row of a lazy list: the item is looked up by index, wrapped in a swipe-to-delete
 * container, and shown as a card. Swiping removes the item from the shared allHooks state, and
 * from the database too unless it is a sample. The card's approach action copies a greeting to the
 * clipboard and shows it in a toast.
 */
package com.drateto.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ItemContent(
    val items: List<InteractionHookItem>,
    val context: Context,
    val allHooks: MutableState<List<InteractionHookItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // Keyed on context and item, so the lambda is rebuilt whenever this row shows a different
        // item.
        val onDeleteItem = remember(context, item) {
            {
                val dbHelper = DatabaseHelper.getInstance(context)
                // Built-in sample reminders are not stored in the database
                if (!item.id.startsWith("sample_")) {
                    // The database delete runs in the background, and the list update below does
                    // not wait for it.
                    CoroutineScope(Dispatchers.IO).launch {
                        deleteInteractionHookRecord(dbHelper, item)
                    }
                }
                // Filters the current shared state rather than the items snapshot, removing every
                // entry that has this id.
                val newList = allHooks.value.filter { it.id != item.id }
                allHooks.value = newList
                Toast.makeText(context, "已删除提醒", Toast.LENGTH_SHORT).show()
            }
        }

        SwipeToDeleteContainer(onDelete = onDeleteItem) {
            val onGetGreeting = remember(item, context) {
                {
                    // A null, empty or whitespace-only suggestedReply falls back to the template
                    // greeting built from the contact name and title.
                    val greeting =
                        item.suggestedReply
                            .takeIf { !it.isNullOrBlank() }
                            ?: "嗨 ${item.contactName}，关于「${item.title}」，最近怎么样啦？"
                    val clipboardManager =
                        context
                            .getSystemService("clipboard") as
                            ClipboardManager
                    val clipData = ClipData.newPlainText("Greeting", greeting)
                    // This replaces whatever was on the clipboard.
                    clipboardManager.setPrimaryClip(clipData)
                    
                    Toast.makeText(context, "已生成并复制问候语：\n$greeting", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            InteractionHookCard(
                item = item,
                onApproach = onGetGreeting
            )
        }
    }
}
