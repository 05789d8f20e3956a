package com.drateto.chat

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.first
import androidx.compose.ui.platform.testTag
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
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
                val config = externalPaymentConfigState.value ?: getDefaultExternalPaymentConfig()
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
                val channels = config.channels.ifEmpty { getDefaultExternalPaymentConfig().channels }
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

/*
 * Renders the membership bottom sheet body, choosing one of two screens from shared Compose state.
 * When the value-conversion flag is set and the user is not VIP, it shows the conversion landing.
 * Otherwise it shows a fixed-height scrolling plan panel followed by the agreement footer. The
 * plan selection and payment channel are MutableState objects owned by the caller, so writes made
 * in MembershipSurfaceContent or in the landing's callbacks reach the caller and trigger
 * recomposition here.
 */

// Sheet body: the value-conversion landing for non-VIP users, otherwise the membership plans.
@Composable
internal fun ColumnScope.MembershipBottomSheetContent(
    showValueConversionLanding: MutableState<Boolean>,
    onDismiss: () -> Unit,
    showSupportSheet: MutableState<Boolean>,
    isVip: State<Boolean>,
    selectedPlan: MutableState<String>,
    planHighlightColor: Long,
    externalPaymentConfig: MutableState<ExternalPaymentConfig?>,
    pendingJumpChannel: MutableState<ExternalPaymentChannel?>,
) {
    // Both states are read here, so a change to either recomposes this branch. A VIP user whose
    // landing flag is still true goes straight to the plans, because the flag is never cleared in
    // that case.
    val showConversionLanding = showValueConversionLanding.value && !isVip.value
    if (showConversionLanding) {
        // Continuing clears the flag, so the next recomposition falls into the plans branch.
        // Contacting support only raises the support-sheet flag and leaves the landing showing
        // underneath.
        MembershipValueConversionSheet(
            onContinueClick = { showValueConversionLanding.value = false },
            onDismiss = onDismiss,
            onContactSupport = { showSupportSheet.value = true },
        )
    } else {
        // The panel height is 80% of the screen height in dp; for example, an 800dp screen gives
        // 640dp. Using this value as both the min and max gives a fixed height whatever the
        // content length.
        val scrollableContentHeight = (LocalConfiguration.current.screenHeightDp * 0.80f).dp
        // Padding comes before heightIn, so the fixed height applies inside the navigation-bar and
        // side padding. verticalScroll comes after it, so its viewport is exactly that height and
        // taller plan content scrolls instead of pushing the footer off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = 10.dp,
                ).heightIn(min = scrollableContentHeight, max = scrollableContentHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
            ) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The info button raises the same support-sheet flag as the landing's continue
                    // action.
                    HeaderIconButton(
                        onClick = { showSupportSheet.value = true },
                        modifier = Modifier.align(Alignment.TopStart),
                        content = {
                            Icon(imageVector = Icons.Default.Info, contentDescription = null)
                        },
                    )
                    // Both icons pass a null contentDescription, so this close button is not
                    // labelled for accessibility services.
                    HeaderIconButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.TopEnd),
                        content = {
                            Icon(imageVector = Icons.Default.Close, contentDescription = null)
                        },
                    )
                }

                Spacer(Modifier.height(20.dp))

                // The headline and subtitle switch on isVip alone. The landing flag has no effect
                // once this branch is chosen.
                Text(
                    text = if (isVip.value) "会员权益已开通" else "获取更多回复次数",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (isVip.value) {
                        "会员有效期内可继续享受更完整的聊天体验"
                    } else {
                        "别让次数限制，打断你正在升温的聊天"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(18.dp))

                // The Surface only supplies shape and background; the state objects are passed on
                // unchanged, so plan selection and the pending payment channel stay owned by the
                // caller.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    MembershipSurfaceContent(
                        isVip = isVip,
                        selectedPlan = selectedPlan,
                        planHighlightColor = planHighlightColor,
                        externalPaymentConfig = externalPaymentConfig,
                        pendingJumpChannel = pendingJumpChannel,
                    )
                }
            }
        }

        // The footer sits outside the fixed-height scrolling column, in the outer ColumnScope.
        // Because of that it always stays visible below the plans, and it can use
        // align(CenterHorizontally).
        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "用户协议",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
                style = MaterialTheme.typography.labelMedium,
            )
            // The separator uses a lower alpha than the two labels beside it, so it reads as a
            // divider.
            Text(
                text = "·",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = "隐私政策",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Spacer(Modifier.height(8.dp))

        // This disclaimer shows on every render of the plans branch, for VIP and non-VIP users
        // alike.
        Text(
            text = "购买前请阅读相关协议，会员权益将以实际开通结果为准。",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun MembershipSurfaceContent(
    isVip: State<Boolean>,
    selectedPlan: MutableState<String>,
    planHighlightColor: Long,
    externalPaymentConfig: MutableState<ExternalPaymentConfig?>,
    pendingJumpChannel: MutableState<ExternalPaymentChannel?>,
) = MembershipBottomSheetContent(isVip, selectedPlan, planHighlightColor, externalPaymentConfig, pendingJumpChannel).Content()

@Composable
private fun PlanCard(
    modifier: Modifier,
    title: String,
    price: String,
    subtitle: String,
    selected: Boolean,
    badge: String? = null,
    highlightColor: Long = 0xFF9E89F7,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color.CardBackground,
        border = if (selected) BorderStroke(2.dp, Color(highlightColor)) else null,
    ) {
        Column(Modifier.padding(14.dp)) {
            badge?.let { Text(it, color = Color(highlightColor), style = MaterialTheme.typography.labelSmall) }
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(price, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun MembershipBenefitRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color.PurpleText)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White)
    }
}

@Composable
private fun NoticeContent(notice: ExternalPaymentNotice) {
    Column(Modifier.padding(12.dp)) {
        Text(notice.title, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(notice.content, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ExternalChannelIconButton(channel: ExternalPaymentChannel, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).testTag("channel_${channel.id}"), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(model = channel.iconUrl, contentDescription = channel.name, modifier = Modifier.size(44.dp).background(Color.CardBackground, RoundedCornerShape(12.dp)))
        Text(channel.name, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The membership sheet as the home, contacts and settings screens open it. It owns the plan, the
 * purchase channels loaded from the server (the built-in ones until they arrive) and the channel
 * tapped, which it follows at once.
 */
@Composable
internal fun MembershipSheet(
    showValueConversionLanding: Boolean,
    onDismiss: () -> Unit,
    showSupportSheet: MutableState<Boolean>,
    isVip: State<Boolean>,
) {
    val context = LocalContext.current
    val externalPaymentConfig = remember { mutableStateOf<ExternalPaymentConfig?>(null) }
    val pendingJumpChannel = remember { mutableStateOf<ExternalPaymentChannel?>(null) }
    LaunchedEffect(Unit) {
        val baseUrl = AppPreferences(context.applicationContext).apiBaseUrl.first()
        externalPaymentConfig.value = ModelApiClient().fetchExternalPaymentChannels(versionCode = BuildConfig.VERSION_CODE, baseUrl = baseUrl)
    }
    LaunchedEffect(pendingJumpChannel.value) {
        pendingJumpChannel.value?.let { openExternalPaymentChannel(context, it) }
        pendingJumpChannel.value = null
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.SheetBackground) {
        MembershipBottomSheetContent(
            remember { mutableStateOf(showValueConversionLanding) }, onDismiss, showSupportSheet, isVip,
            remember { mutableStateOf("year") }, 0xFFFFC857, externalPaymentConfig, pendingJumpChannel,
        )
    }
}

/**
 * Follows a purchase channel: its copy command goes to the clipboard, then its app link (inside
 * its package) and its web page are tried, the app link first when the jump mode prefers it.
 */
internal fun openExternalPaymentChannel(context: Context, channel: ExternalPaymentChannel) {
    channel.copyCommand?.let {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(channel.name, it))
        Toast.makeText(context, "口令已复制，打开${channel.name}即可", Toast.LENGTH_SHORT).show()
    }
    val appIntent = channel.deepLinkUrl?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(channel.packageName) }
    val webIntent = channel.webUrl?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
    val intents = if (channel.jumpMode == "schema_preferred") listOf(appIntent, webIntent) else listOf(webIntent, appIntent)
    val opened = intents.filterNotNull().any { intent ->
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
    if (!opened && channel.copyCommand == null) Toast.makeText(context, "未能打开${channel.name}", Toast.LENGTH_SHORT).show()
}
