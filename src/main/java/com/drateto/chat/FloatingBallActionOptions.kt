/*
 * Bundles two string lists, options and values, as one immutable value.
 */
package com.drateto.chat

data class FloatingBallActionOptions(
    val options: List<String>,
    val values: List<String>,
)
