/*
 * Turns an item-based contentType into an index lookup; index must lie within items.
 */
package com.drateto.chat

import kotlin.jvm.internal.Lambda

private class SessionInputAreaItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
