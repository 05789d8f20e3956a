/*
 * Builds the body of a support-contact sheet: a header with a close action, a hint line, two
 * tappable cards that copy the support WeChat ID or the device ID, a status line and a close
 * button. The header and the button both call onDismiss. The caller owns infoText: each copy
 * writes a confirmation into it, and the status line reads it back.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SupportContactContent(
    onDismiss: () -> Unit,
    supportWechat: String,
    context: Context,
    infoText: MutableState<String?>,
    deviceId: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HomeSheetHeader(title = "联系客服", onClose = onDismiss)
        Text(
            text = "点击任一信息即可复制，联系客服时可一并提供设备号。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // remember, keyed on context, supportWechat and infoText, keeps the same lambda across
        // recompositions until one of those changes, so SupportInfoCard receives a stable onClick.
        SupportInfoCard(
            title = "微信号",
            value = supportWechat,
            onClick = remember(context, supportWechat, infoText) {
                {
                    copyPlainText(context, label = "客服微信", value = supportWechat)
                    // Writing the shared state recomposes the status line below, and a later tap
                    // on the other card overwrites this message.
                    infoText.value = "已复制客服微信"
                }
            }
        )
        SupportInfoCard(
            title = "您的设备号",
            value = deviceId,
            onClick = remember(context, deviceId, infoText) {
                {
                    copyPlainText(context, label = "设备号", value = deviceId)
                    infoText.value = "已复制设备号"
                }
            }
        )
        // Reading infoText.value here makes this line show the most recent copy message, or null
        // before any tap.
        SupportSheetInfoText(text = infoText.value)
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp)
        ) {
            Text(text = "关闭")
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
