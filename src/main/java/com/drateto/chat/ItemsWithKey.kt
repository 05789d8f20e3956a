/*
 * Turns a per-item key function into one looked up by index.
 */
package com.drateto.chat

class ItemsWithKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
