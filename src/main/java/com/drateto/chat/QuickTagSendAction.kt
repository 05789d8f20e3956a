/*
 * Binds one tag to onQuickTagSend as a no-argument callback.
 */
package com.drateto.chat

private class QuickTagSendAction(
    private val onQuickTagSend: (String) -> Unit,
    private val tag: String
) : () -> Unit {
    override fun invoke() {
        onQuickTagSend(tag)
    }
}
