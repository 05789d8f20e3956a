/*
 * Provides a one-argument function that ignores its argument and returns null.
 */
package com.drateto.chat

import kotlin.jvm.internal.Lambda

private object SessionInputAreaNullItemLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
