/*
 * Immutable pair of a ticker line's text and its icon string.
 */
package com.drateto.chat

data class TickerItem(val text: String, val icon: String)
