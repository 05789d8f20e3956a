/*
 * Key function that returns null for every item it gets.
 */
package com.drateto.chat

object DefaultItemKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
