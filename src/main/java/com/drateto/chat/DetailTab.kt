/*
 * Lists the two tabs a detail view can show: memory and hooks.
 */
package com.drateto.chat

internal enum class DetailTab {
    MEMORY,
    HOOKS
}
