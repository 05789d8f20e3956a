/*
 * Renders the about section of a settings list: a card with the app icon, installed version and
 * update status, then a group card with two policy links. The installed version values are fixed
 * at construction, while the latest-release values arrive as State holders; because Content reads
 * them during composition, a change to any of them recomposes the card and can flip the status
 * text and the download row. Both cards come from one Content call, so they share a single
 * lazy-list item.
 */
package com.drateto.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

internal class AboutInfoItem(
    private val context: Context,
    private val versionName: String,
    private val currentVersionCode: Int,
    private val latestVersionCode: State<Int>,
    private val latestVersionName: State<String>,
    private val updateDownloadUrl: State<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.CardBackground)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // remember keyed on context converts the launcher icon to a bitmap once and reuses
                // it across recompositions, redoing the conversion only if a different Context is
                // passed.
                val logoBitmap = remember(context) {
                    context.packageManager
                        .getApplicationIcon(context.applicationInfo)
                        .toBitmap()
                        .asImageBitmap()
                }
                Image(
                    bitmap = logoBitmap,
                    contentDescription = "超会聊 Logo",
                    modifier = Modifier.size(88.dp)
                )
                Text(
                    text = "超会聊 Android版 $versionName",
                    color = SettingsSecondaryTextColor,
                    style = MaterialTheme.typography.bodySmall
                )

                SettingsDivider()

                InfoRow(
                    label = "当前版本",
                    value = versionName
                )

                SettingsDivider()

                // Versions are compared by code, not name: with current 12 and latest 13 the row
                // shows the new-version text plus the latest name, and trim drops the trailing
                // space when that name is blank; a latest code of 12 or lower gives the up-to-date
                // text.
                InfoRow(
                    label = "更新状态",
                    value = if (latestVersionCode.value > currentVersionCode) {
                        "发现新版本 ${latestVersionName.value.ifBlank { "" }}".trim()
                    } else {
                        "已是最新版本"
                    }
                )

                // The download row needs both a newer code and a non-blank URL; the URL only gates
                // visibility here, since the click opens the update sheet through the Context
                // instead of using it.
                if (latestVersionCode.value > currentVersionCode && updateDownloadUrl.value.isNotBlank()) {
                    SettingsDivider()
                    ActionSetting(
                        title = "前往更新",
                        value = "立即下载",
                        onClick = {
                            context.showAppUpdateBottomSheet()
                        }
                    )
                }
            }
        }

        // Separates the version card from the policy group inside the same list item.
        Spacer(modifier = Modifier.height(14.dp))

        SettingsGroupCard(
            title = "协议与政策",
            icon = "description"
        ) {
            SettingsDivider()
            // Each policy row hands an ACTION_VIEW intent to the Context, so the page opens in
            // whichever app handles that link.
            ActionSetting(
                title = "用户协议",
                value = "查看详情",
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chatapp.example/agreement"))
                    )
                }
            )
            SettingsDivider()
            ActionSetting(
                title = "隐私政策",
                value = "查看详情",
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chatapp.example/privacy"))
                    )
                }
            )
        }
    }
}
