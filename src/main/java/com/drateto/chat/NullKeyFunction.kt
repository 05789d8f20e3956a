/*
 * A single shared function that maps every input, null included, to null.
 */
package com.drateto.chat

object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
