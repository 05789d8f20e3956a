package com.drateto.chat

/**
 * Gives every index the same null content type.
 */
class OcrMessageContentType(
    private val items: List<WeChatMessage>
) : (Int) -> Any? {
    // Default content type: every item shares the same (null) type.
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
