/*
 * Maps a grid index to the content type of the item stored at that index in items.
 */
package com.drateto.chat

internal class AppSelectionGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
