/*
 * Draws a full-width outlined button for a lazy list item. On click it adds an empty text message
 * from the "Other" role, with contactName as sender, to the end of a copy of messages. It then
 * hands the new list to onMessagesChange and leaves the original list as it was.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OcrAddContactMessageItem(
    private val messages: List<WeChatMessage>,
    private val contactName: String,
    private val onMessagesChange: (List<WeChatMessage>) -> Unit
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        OutlinedButton(
            onClick = {
                val newList = messages.toMutableList()
                newList.add(WeChatMessage(type = MsgType.TEXT, role = "Other", sender = contactName, content = ""))
                onMessagesChange(newList)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        ) { Text("添加一条对方消息") }
    }
}
