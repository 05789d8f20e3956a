/*
 * Shows the explanatory text and the current status line of the update sheet. The first message is
 * chosen by whether the update is forced, and the status line's colour comes from the snapshot's
 * status.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AppUpdateMessageColumn(
    isForceUpdate: Boolean,
    statusText: String,
    snapshot: MutableState<AppUpdateSnapshot>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // isForceUpdate alone picks between two fixed messages.
        Text(
            text = if (isForceUpdate) {
                "本次更新为必需更新，完成安装后才能继续使用。"
            } else {
                "更新包会在应用内下载，完成后由系统安装器继续安装。"
            },
            color = UpdatePrimaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = statusText,
            color = if (snapshot.value.status is AppUpdateStatus.Failed) {
                MaterialTheme.colorScheme.error
            } else {
                UpdateSecondaryText
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
