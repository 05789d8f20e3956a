/*
 * Content-type function that returns null for every item, whatever the item is.
 */
package com.drateto.chat

internal object AppSelectionGridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
