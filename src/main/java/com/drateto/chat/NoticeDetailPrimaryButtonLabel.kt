/*
 * Supplies the text for a detail sheet's primary button.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class NoticeDetailPrimaryButtonLabel(
    private val detail: HomeNoticeActionType.OpenDetailSheet
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null label becomes an empty string, so the button still renders but with no text.
        Text(detail.primaryButtonLabel.orEmpty())
    }
}
