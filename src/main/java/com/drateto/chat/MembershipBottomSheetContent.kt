package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller owns every state passed in here. The sheet only reads isVipState and writes the plan
 * and pending channel states.
 */
private class MembershipBottomSheetContent(
    private val isVipState: State<Boolean>,
    private val selectedPlanState: MutableState<String>,
    private val planHighlightColor: Long,
    private val externalPaymentConfigState: MutableState<ExternalPaymentConfig?>,
    private val pendingJumpChannelState: MutableState<ExternalPaymentChannel?>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(14.dp),
        ) {
            Text(
                text = "会员版",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text =
                    if (isVipState.value) {
                        "你已获得更充足的回复支持"
                    } else {
                        "给你更充足的回复支持"
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PlanCard(
                    modifier = Modifier.weight(1f),
                    title = "月卡",
                    price = if (isVipState.value) "已开通" else "¥19.9",
                    subtitle = if (isVipState.value) "当前权益中" else "按月开通",
                    selected = selectedPlanState.value == "month",
                    onClick = { selectedPlanState.value = "month" },
                )
                PlanCard(
                    modifier = Modifier.weight(1f),
                    title = "年卡",
                    price = if (isVipState.value) "权益更优" else "¥198",
                    subtitle = if (isVipState.value) "按年更划算" else "相当于每月仅 16.5 元",
                    selected = selectedPlanState.value == "year",
                    badge = "更划算",
                    highlightColor = planHighlightColor,
                    onClick = { selectedPlanState.value = "year" },
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (isVipState.value) "会员当前包含：" else "免费版基础上，会员还可获得：",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(10.dp))
            MembershipBenefitRow(
                if (isVipState.value) "无限次回复与更完整体验" else "获取更多 AI 回复次数",
            )
            Spacer(modifier = Modifier.height(8.dp))
            MembershipBenefitRow(
                if (isVipState.value) "优先体验后续更新功能" else "优先体验后续新功能",
            )
            Spacer(modifier = Modifier.height(8.dp))
            MembershipBenefitRow(
                if (isVipState.value) "客服支持与问题协助" else "更稳定的使用与会员支持",
            )
            Spacer(modifier = Modifier.height(18.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            Spacer(modifier = Modifier.height(16.dp))
            // VIP users get a disabled status button instead of the channel picker, so no channel
            // can be chosen once isVipState is true.
            if (!isVipState.value) {
                // 🔥 读取配置 (可能为 null)
                val config = externalPaymentConfigState.value ?: defaultExternalPaymentConfig
                val notice = config.notice

                // The notice card is shown only when its content has non-blank text. A blank
                // content hides the card even if tipText is set.
                if (notice != null && notice.content.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        NoticeContent(notice)
                    }
                }

                Text(
                    text = "选择购买渠道",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(modifier = Modifier.height(10.dp))

                // 渠道列表
                val channels = config.channels.ifEmpty { defaultExternalPaymentConfig.channels }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    channels.forEach { channel ->
                        ExternalChannelIconButton(
                            channel = channel,
                            onClick = { pendingJumpChannelState.value = channel },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // The tip still shows when the notice card is hidden. It falls back to the
                // built-in text when the notice is null or its tipText is blank.
                val displayTip =
                    notice?.tipText?.takeIf { it.isNotBlank() }
                        ?: "由于系统维护，暂支持通过官方旗舰店开通。点击按钮将自动为您打开对应的 App 页面。"
                Text(
                    text = displayTip,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // This button only shows status. Its onClick does nothing and it is never enabled.
                Button(
                    onClick = {},
                    shape = MaterialTheme.shapes.large,
                    enabled = false,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("已开通会员")
                }
            }
        }
    }
}
