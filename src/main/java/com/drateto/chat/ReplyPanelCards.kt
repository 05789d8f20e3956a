package com.drateto.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 分析卡：局势、意图与策略。 */
@Composable
internal fun AnalysisCard(model: AnalysisModel, horizontalPadding: Dp) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = horizontalPadding, vertical = 14.dp)) {
            Text(model.subtext, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            if (model.taboo.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(model.taboo, color = Color.PurpleText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun AnalysisLoadingCard() {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = Modifier.fillMaxWidth().height(72.dp)) {
        Box(contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }
    }
}

/** 一条回复选项；点击复制，复制后盖上进度遮罩。 */
@Composable
internal fun OptionCard(
    option: OptionModel,
    isSignal: Boolean,
    isCopied: Boolean,
    optionKey: String,
    horizontalPadding: Dp,
    onClick: () -> Unit,
) {
    val progress = animateFloatAsState(if (isCopied) 1f else 0f, tween(400), label = "copyProgress")
    val overlayAlpha = animateFloatAsState(if (isCopied) 1f else 0f, tween(200), label = "overlayAlpha")
    val overlayScale = animateFloatAsState(if (isCopied) 1f else 0.9f, tween(200), label = "overlayScale")
    val overlayBlur = remember { mutableStateOf(0f) }
    val accent = if (isSignal) Color.pink else Color.appPrimaryPurple
    Box(Modifier.testTag("option_$optionKey").clickable(onClick = onClick)) {
        OptionCardContent(
            revealKey = optionKey,
            containerColor = Color.CardBackground,
            isCopied = isCopied,
            border = BorderStroke(1.dp, accent),
            contentHorizontalPadding = horizontalPadding,
            model = option,
            textColor = Color.White,
            smallTextColor = accent,
            progress = progress,
            overlayScale = overlayScale,
            overlayAlpha = overlayAlpha,
            progressColor = accent.copy(alpha = 0.3f),
            overlayBlur = overlayBlur,
        )()
    }
}

@Composable
internal fun OptionCardBody(contentHorizontalPadding: Dp, model: OptionModel, textColor: Color, smallTextColor: Color) {
    Column(Modifier.padding(horizontal = contentHorizontalPadding, vertical = 14.dp)) {
        Text(model.label, color = smallTextColor, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Text(model.reply, color = textColor, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 内容随 revealKey 变化时以尺寸动画展开。 */
@Composable
internal fun ContentRevealBlock(
    revealKey: String,
    modifier: Modifier,
    containerColor: Color,
    shape: Shape,
    content: @Composable () -> Unit,
) {
    var revealed by remember(revealKey) { mutableStateOf(false) }
    LaunchedEffect(revealKey) { revealed = true }
    Surface(modifier = modifier.animateContentSize(), shape = shape, color = containerColor) {
        if (revealed) content() else Spacer(Modifier.height(48.dp))
    }
}

@Composable
internal fun OptionLoadingCard(isRotating: Boolean) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = Modifier.fillMaxWidth().height(72.dp)) {
        Box(contentAlignment = Alignment.Center) {
            if (isRotating) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
internal fun ErrorCard(title: String, message: String, retryText: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(message, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) { Text(retryText, color = Color.PurpleText) }
        }
    }
}

@Composable
internal fun NotChatPageCard(onClose: () -> Unit) {
    ErrorCard("未识别到聊天界面", "请在聊天窗口中截图后再试", "好的", onClose)
}

/** 会话栏：输入追问、快捷标签、重新生成。 */
@Composable
internal fun SessionInputArea(
    userInput: String,
    onUserInputChange: (String) -> Unit,
    onRegenerate: () -> Unit,
    onQuickTagSend: (String) -> Unit,
    isGenerating: Boolean,
) {
    Surface(color = Color.SheetBackground, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(SESSION_QUICK_TAGS) { tag ->
                    Surface(
                        modifier = Modifier.clickable(enabled = !isGenerating) { onQuickTagSend(tag) },
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                        content = { SessionInputAreaTagLabel(tag)() },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = userInput,
                    onValueChange = onUserInputChange,
                    modifier = Modifier.weight(1f).testTag("session_input"),
                    placeholder = { Text("补充你的想法，再生成三条") },
                    singleLine = true,
                )
                IconButton(onClick = onRegenerate, enabled = !isGenerating, modifier = Modifier.testTag("session_send")) {
                    Icon(if (userInput.isBlank()) Icons.Rounded.Refresh else Icons.Rounded.Send, contentDescription = "发送")
                }
            }
        }
    }
}

private val SESSION_QUICK_TAGS = listOf("更幽默", "更真诚", "更简短")
