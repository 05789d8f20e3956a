/*
 * Turns a list index into the key computed for that item.
 */
package com.drateto.chat

internal class ItemKeyAtIndex(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item) as Any
    }
}
