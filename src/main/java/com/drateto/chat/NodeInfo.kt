package com.drateto.chat

/**
 * Equality compares all ten fields, bounds included; for example, left 100 and right 340 give
 * width 240.
 */
data class NodeInfo(
    val className: String,
    val text: String,
    val contentDesc: String,
    val clickable: Boolean,
    val longClickable: Boolean,
    val packageName: String,
    val left: Int,   // bounds left
    val top: Int,    // bounds top
    val right: Int,  // bounds right
    val bottom: Int, // bounds bottom
)
