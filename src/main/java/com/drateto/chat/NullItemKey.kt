/*
 * A key function that ignores its item and always returns null.
 */
package com.drateto.chat

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
