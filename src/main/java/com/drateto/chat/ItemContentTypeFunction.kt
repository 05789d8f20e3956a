/*
 * Maps a lazy-list index to its item's content type through contentType.
 */
package com.drateto.chat

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
