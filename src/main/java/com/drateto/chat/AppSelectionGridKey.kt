/*
 * Maps a grid index to the key of the item stored at that index in items.
 */
package com.drateto.chat

internal class AppSelectionGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
