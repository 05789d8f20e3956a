package com.drateto.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The experience guide: a simulated chat in which the user taps the floating ball, copies one of
 * the suggested replies and sees it sent. No network. onDone is called from the result page.
 */
@Composable
fun ExperienceGuideRoute(
    prefs: AppPreferences,
    useSavedGender: Boolean,
    skipAgreement: Boolean,
    allowBack: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val savedGender = prefs.userGender.collectAsState("")
    val gender = if (useSavedGender) GuideGender.fromValue(savedGender.value) else GuideGender.Male
    val otherName = if (gender == GuideGender.Male) "她" else "他"
    val timeline = remember(gender) {
        listOf(
            GuideTimelineItem.SystemText("昨天 21:30"),
            GuideTimelineItem.Message("今天加班到好晚，好累啊", isSelf = false),
            GuideTimelineItem.Message("辛苦了！吃饭了吗", isSelf = true),
            GuideTimelineItem.Message("还没呢，不想动", isSelf = false),
        )
    }
    val payload = remember {
        FakeGuidePayload(
            analysis = "对方在表达疲惫，希望被关心", taboo = "不要说教", signal = true,
            options = listOf(
                FakeReplyOption("那我给你点份热汤，地址发我", "主动关心"),
                FakeReplyOption("累了就早点休息，明天我请你吃好吃的", "约下次见面"),
                FakeReplyOption("抱抱，今天的你也很棒", "情绪价值"),
            )
        )
    }
    val agreed = remember { mutableStateOf(skipAgreement) }
    val visibleCount = remember { mutableIntStateOf(0) }
    val showFloatingBall = remember { mutableStateOf(false) }
    val showBallHint = remember { mutableStateOf(true) }
    val showFloatingPanel = remember { mutableStateOf(false) }
    val visiblePanelItemCount = remember { mutableIntStateOf(0) }
    val selectedReply = remember { mutableStateOf<String?>(null) }
    val showSendHint = remember { mutableStateOf(false) }
    val sentReply = remember { mutableStateOf<String?>(null) }
    val showCelebrationPage = remember { mutableStateOf(false) }

    BackHandler { if (allowBack) onBack() }
    LaunchedEffect(agreed.value) {
        if (!agreed.value) return@LaunchedEffect
        while (visibleCount.intValue < timeline.size) { delay(500); visibleCount.intValue++ }
        showFloatingBall.value = true
    }
    LaunchedEffect(showFloatingPanel.value) {
        if (!showFloatingPanel.value) return@LaunchedEffect
        while (visiblePanelItemCount.intValue < payload.options.size) { delay(300); visiblePanelItemCount.intValue++ }
    }
    LaunchedEffect(selectedReply.value) {
        val reply = selectedReply.value ?: return@LaunchedEffect
        showSendHint.value = true
        delay(1200)
        showFloatingPanel.value = false
        showFloatingBall.value = false
        sentReply.value = reply
        delay(800)
        showCelebrationPage.value = true
    }
    if (!agreed.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("体验引导") },
            text = { Text("接下来会模拟一段聊天，带你体验如何用悬浮球获得回复建议。") },
            confirmButton = { TextButton(onClick = { agreed.value = true }) { Text("开始体验") } },
            dismissButton = { if (allowBack) TextButton(onClick = onBack) { Text("返回") } }
        )
    }
    Scaffold(containerColor = Color(0xFFEDEDED)) { padding ->
        WeChatGuideScreenContent(
            Color(0xFFEDEDED), showBallHint, showFloatingPanel, payload, context, selectedReply, onDone,
            Color(0xFF111111), Color(0xFF888888), { if (allowBack) onBack() }, timeline, visibleCount,
            GuideAvatar("我"), GuideAvatar(otherName), sentReply, Color(0xFF999999), false, showFloatingBall,
            visiblePanelItemCount, showSendHint, showCelebrationPage
        )(padding)
    }
}

@Composable
internal fun GuideTopBar(title: String, subtitle: String, titleColor: Color, subtitleColor: Color, showMore: Boolean, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ExperienceGuideBackIcon)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = titleColor, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = subtitleColor, fontSize = 12.sp)
        }
        Spacer(Modifier.width(48.dp))
    }
}

@Composable
private fun ChatBubble(text: String, isSelf: Boolean, avatar: GuideAvatar) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start) {
        if (!isSelf) AvatarDot(avatar)
        Surface(
            shape = RoundedCornerShape(6.dp), color = if (isSelf) Color(0xFF95EC69) else Color.White,
            modifier = Modifier.padding(horizontal = 8.dp).widthIn(max = 240.dp)
        ) { Text(text, color = Color(0xFF111111), modifier = Modifier.padding(10.dp)) }
        if (isSelf) AvatarDot(avatar)
    }
}

@Composable
private fun AvatarDot(avatar: GuideAvatar) {
    Box(Modifier.size(36.dp).background(Color(0xFFB0B0B0), RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
        Text(avatar.label, color = Color.White)
    }
}

@Composable
internal fun WeChatGuideContent(item: GuideTimelineItem, systemText: Long, isDark: Boolean, selfAvatar: GuideAvatar, otherAvatar: GuideAvatar) {
    when (item) {
        is GuideTimelineItem.SystemText -> Text(item.text, color = Color(systemText), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(4.dp))
        is GuideTimelineItem.Message -> ChatBubble(item.content, item.isSelf, if (item.isSelf) selfAvatar else otherAvatar)
        GuideTimelineItem.ImagePreview -> ExperienceGuideFloatingBall()
    }
}

@Composable
internal fun SentReplyContent(isDark: Boolean, selfAvatar: GuideAvatar, otherAvatar: GuideAvatar, reply: String?) {
    if (reply != null) ChatBubble(reply, true, selfAvatar)
}

/** The demo floating ball with its hint; a tap opens the demo reply panel. */
@Composable
internal fun FloatingBallDemo(modifier: Modifier, showHint: Boolean, onClick: () -> Unit) {
    Column(modifier, horizontalAlignment = Alignment.End) {
        if (showHint) Box(Modifier.background(Color(0xCC000000), RoundedCornerShape(14.dp)), content = { ExperienceGuideHint() })
        Spacer(Modifier.size(8.dp))
        Box(
            Modifier.size(52.dp).background(Color.appPrimaryPurple, CircleShape).clickable(onClick = onClick).testTag("guide_ball"),
            contentAlignment = Alignment.Center
        ) { Text("AI", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}

/** The demo reply panel: the analysis and the options shown so far; a tap copies one. */
@Composable
internal fun FakeReplyPanel(modifier: Modifier, visibleOptions: Int, payload: FakeGuidePayload, showSendHint: Boolean, onCopy: (FakeReplyOption) -> Unit) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp), color = Color.SheetBackground) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(payload.analysis, color = Color.White)
            Text(payload.taboo, color = Color.PurpleText, fontSize = 12.sp)
            payload.options.take(visibleOptions).forEachIndexed { index, option ->
                Surface(
                    shape = RoundedCornerShape(14.dp), color = Color.CardBackground,
                    modifier = Modifier.fillMaxWidth().clickable { onCopy(option) }.testTag("guide_option_$index")
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(option.reply, color = Color.White)
                        Text(option.nextMove, color = Color.PurpleText, fontSize = 12.sp)
                    }
                }
            }
            AnimatedVisibility(showSendHint, content = ExperienceGuideSendCoachMark)
        }
    }
}

@Composable
internal fun SendCoachMark() {
    Text("已复制，回到聊天粘贴发送", color = Color.White, modifier = Modifier.background(Color(0xCC000000), RoundedCornerShape(14.dp)).padding(10.dp))
}

@Composable
internal fun CelebrationResultPage(modifier: Modifier, onContinue: () -> Unit) {
    Column(modifier.background(Color.SheetBackground).padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🎉", fontSize = 48.sp)
        Text("你已经学会了！", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("在真实聊天中点悬浮球，就能得到回复建议。", color = HomeSettingsSecondaryText)
        Spacer(Modifier.size(24.dp))
        Button(onClick = onContinue, Modifier.fillMaxWidth()) { Text("完成") }
    }
}
