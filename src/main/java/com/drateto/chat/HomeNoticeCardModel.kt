/*
 * Describes one home notice card by priority, kind, text and actions; dismissible defaults to
 * false, and badge text and accent color default to null.
 */
package com.drateto.chat

import androidx.compose.ui.graphics.Color

data class HomeNoticeCardModel(
    val id: String,
    val priority: HomeNoticePriority,
    val kind: HomeNoticeKind,
    val title: String,
    val message: String,
    val actions: List<HomeNoticeAction>,
    val dismissible: Boolean = false,
    val customBadgeText: String? = null,
    val customAccentColor: Color? = null
)
