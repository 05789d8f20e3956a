/*
 * Shows a centered column with the app's launcher icon, its version name and an update status
 * found by comparing the installed version code with a latest code held in State. When that code
 * is higher and a download URL is present, an extra row opens the update bottom sheet; reading the
 * State values here recomposes the column when they change.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

@Composable
internal fun VersionInfoContent(
    context: Context,
    versionName: String,
    currentVersionCode: Int,
    latestVersionCode: State<Int>,
    latestVersionName: State<String>,
    updateDownloadUrl: State<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(
            bitmap = remember(context) {
                // The icon is converted to a bitmap once per context rather than on every
                // recomposition.
                context.packageManager.getApplicationIcon(context.applicationInfo)
                    .toBitmap()
                    .asImageBitmap()
            },
            contentDescription = "超会聊 Logo",
            modifier = Modifier.size(88.dp)
        )
        Text(
            text = "超会聊 Android版 $versionName",
            style = MaterialTheme.typography.bodySmall,
            color = HomeSettingsSecondaryText
        )
        SettingsDivider()
        InfoRow(
            label = "当前版本",
            value = versionName
        )
        SettingsDivider()
        // Strict comparison: with a current code of 12, a latest code of 12 or lower reads as up
        // to date, and only 13 or above counts as an update.
        val hasAppUpdate =
            latestVersionCode.value > currentVersionCode
        // When the latest name is blank, trim drops the trailing space so only the prefix text
        // shows.
        InfoRow(
            label = "更新状态",
            value = if (hasAppUpdate) {
                "发现新版本 ${latestVersionName.value.ifBlank { "" }}".trim()
            } else {
                "已是最新版本"
            }
        )
        // The update row needs both a newer code and a non-blank URL; a newer code alone changes
        // only the status text.
        if (hasAppUpdate &&
            updateDownloadUrl.value.isNotBlank()
        ) {
            SettingsDivider()
            ActionSetting(
                "前往更新",
                "立即下载",
                remember(context) {
                    {
                        context.showAppUpdateBottomSheet()
                    }
                }
            )
        }
    }
}
