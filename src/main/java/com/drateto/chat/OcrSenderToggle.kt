package com.drateto.chat

class OcrSenderToggle(
    private val messages: List<WeChatMessage>,
    private val index: Int,
    private val msg: WeChatMessage,
    private val isMe: Boolean,
    private val onMessagesChange: (List<WeChatMessage>) -> Unit
) : () -> Unit {
    /**
     * Flips the message's side, its role, between "Me" and "Other" on a copy, so the caller always
     * receives a new list.
     */
    override fun invoke() {
        val newList = messages.toMutableList()
        newList[index] = msg.copy(role = if (isMe) "Other" else "Me")
        onMessagesChange(newList)
    }
}
