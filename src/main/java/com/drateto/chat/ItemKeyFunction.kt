/*
 * Maps a lazy-list index to its item's key through key.
 */
package com.drateto.chat

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
