/*
 * Maps an index to key(items[index]); an out-of-range index throws from the list lookup.
 */
package com.drateto.chat

import kotlin.jvm.internal.Lambda

private class SessionInputAreaItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
