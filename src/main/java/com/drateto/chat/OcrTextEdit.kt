/*
 * Replaces the message at index with a copy of msg that holds the edited text, then passes the new
 * list to onMessagesChange.
 */
package com.drateto.chat

class OcrTextEdit(
    private val messages: List<WeChatMessage>,
    private val index: Int,
    private val msg: WeChatMessage,
    private val onMessagesChange: (List<WeChatMessage>) -> Unit
) : (String) -> Unit {
    override fun invoke(txt: String) {
        val newList = messages.toMutableList()
        newList[index] = msg.copy(content = txt)
        onMessagesChange(newList)
    }
}
