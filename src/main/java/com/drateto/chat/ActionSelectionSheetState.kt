/*
 * Bundles a selection sheet's title, options, values, current value and change callback.
 */
package com.drateto.chat

data class ActionSelectionSheetState(
    val title: String,
    val options: List<String>,
    val values: List<String>,
    val currentValue: String,
    val onValueChange: (String) -> Unit,
)
