/*
 * Pairs a button label with its action type; primary by default.
 */
package com.drateto.chat

data class HomeNoticeAction(
    val label: String,
    val action: HomeNoticeActionType,
    val isPrimary: Boolean = true
)
