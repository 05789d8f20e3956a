/*
 * Adds two divider-separated action rows to a settings column, each opening a fixed legal-document
 * URL through an ACTION_VIEW intent on the given context.
 */
package com.drateto.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.LegalLinksContent(
    context: Context
) {
    SettingsDivider()
    ActionSetting(
        "用户协议",
        "查看详情",
        remember(context) {
            {
                // The lambda is remembered per context, so recompositions reuse it; each click
                // hands the URL to whatever activity handles ACTION_VIEW.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-site.example/agreement"))
                )
            }
        }
    )
    SettingsDivider()
    ActionSetting(
        "隐私政策",
        "查看详情",
        remember(context) {
            {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-site.example/privacy"))
                )
            }
        }
    )
}
