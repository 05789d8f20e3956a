/*
 * Immutable snapshot of an update button's label, enabled, success and progress values.
 */
package com.drateto.chat

data class AppUpdateButtonUiState(
    val label: String,
    val enabled: Boolean,
    val isSuccess: Boolean,
    val progressPercent: Int,
)
