/*
 * Removes the message at index from a copy of messages and reports the shortened list through
 * onMessagesChange.
 */
package com.drateto.chat

class OcrRemoveAction(
    private val messages: List<WeChatMessage>,
    private val index: Int,
    private val onMessagesChange: (List<WeChatMessage>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val newList = messages.toMutableList()
        newList.removeAt(index)
        onMessagesChange(newList)
    }
}
