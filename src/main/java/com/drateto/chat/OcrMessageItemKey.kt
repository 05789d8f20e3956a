/*
 * Supplies lazy-list item keys by passing each index and its message to key.
 */
package com.drateto.chat

class OcrMessageItemKey(
    private val key: (Int, WeChatMessage) -> Any,
    private val items: List<WeChatMessage>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
