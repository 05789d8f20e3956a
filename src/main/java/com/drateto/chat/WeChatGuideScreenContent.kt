/*
 * Draws a guided chat demo screen in Compose. All of its state lives in holders that the caller
 * owns and passes in. A top bar sits over a chat list that shows only the first visibleCount
 * timeline entries, followed by an optional sent-reply bubble. Overlays are stacked in Box order:
 * the floating ball, then a dimmed backdrop with the reply panel, then the celebration page on
 * top. The class mostly reads this state; only the ball click and the panel's copy action write
 * back to showBallHint, showFloatingPanel and selectedReply.
 */
package com.drateto.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

/**
 * Bundles colours, avatars, the timeline and the shared state holders so the screen can be invoked
 * as a single composable; reading the holders' values inside invoke makes it recompose when the
 * caller changes them.
 */
internal class WeChatGuideScreenContent(
    private val pageColor: Color,
    private val showBallHint: MutableState<Boolean>,
    private val showFloatingPanel: MutableState<Boolean>,
    private val payload: FakeGuidePayload,
    private val context: Context,
    private val selectedReply: MutableState<String?>,
    private val onContinue: () -> Unit,
    private val primaryText: Color,
    private val subtitleText: Color,
    private val onBack: () -> Unit,
    private val timeline: List<GuideTimelineItem>,
    private val visibleCount: MutableIntState,
    private val selfAvatar: GuideAvatar,
    private val otherAvatar: GuideAvatar,
    private val sentReply: MutableState<String?>,
    private val systemText: Color,
    private val isDark: Boolean,
    private val showFloatingBall: MutableState<Boolean>,
    private val visiblePanelItemCount: MutableIntState,
    private val showSendHint: MutableState<Boolean>,
    private val showCelebrationPage: MutableState<Boolean>,
) {
    /**
     * Background is applied before padding, so pageColor fills the whole area, including the
     * innerPadding inset, while the content stays inside it.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(pageColor)
                .padding(innerPadding)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                GuideTopBar(
                    title = "Crush",
                    subtitle = "\u4f53\u9a8c\u6781\u901f\u6a21\u5f0f",
                    titleColor = primaryText,
                    subtitleColor = subtitleText,
                    showMore = true,
                    onBack = onBack
                )

                // The weight gives the list all the height left between the top bar and the bottom
                // box.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // take clamps to the list size: with 5 entries, a count of 3 shows three and a
                    // count of 8 shows all five; a negative count makes take throw.
                    val visibleTimeline = timeline.take(visibleCount.intValue)
                    // Each row builds a WeChatGuideItemsIndexed and calls it with the item scope
                    // and index; no keys are given, so rows are identified by position.
                    items(visibleTimeline.size) { index ->
                        WeChatGuideItemsIndexed(
                            items = visibleTimeline,
                            scope = this@Column,
                            systemText = systemText.toArgb().toLong() and 0xFFFFFFFFL,
                            isDark = isDark,
                            selfAvatar = selfAvatar,
                            otherAvatar = otherAvatar
                        )(this, index)
                    }

                    // The reply bubble appears only after sentReply is set; its fixed key keeps
                    // one stable item after the timeline rows.
                    if (sentReply.value != null) {
                        item(key = "sent_reply") {
                            SentReplyContent(
                                isDark = isDark,
                                selfAvatar = selfAvatar,
                                otherAvatar = otherAvatar,
                                reply = sentReply.value
                            )
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    contentAlignment = Alignment.Center
                ) { }
            }

            // The ball is pinned bottom-end; clicking it hides the hint and opens the panel, but
            // the ball stays shown while showFloatingBall is true.
            if (showFloatingBall.value) {
                FloatingBallDemo(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 14.dp, bottom = 24.dp),
                    showHint = showBallHint.value,
                    onClick = {
                        showBallHint.value = false
                        showFloatingPanel.value = true
                    }
                )
            }

            // The backdrop is declared before the panel so it is drawn beneath it, yet after the
            // ball so it dims the ball too.
            if (showFloatingPanel.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88000000))
                )
                // The panel receives the current option count and the send-hint flag; its copy
                // callback writes both the clipboard and selectedReply.
                FakeReplyPanel(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    visibleOptions = visiblePanelItemCount.intValue,
                    payload = payload,
                    showSendHint = showSendHint.value,
                    onCopy = { option ->
                        // Copy the chosen reply to the clipboard and remember it as the selection.
                        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("reply_option", option.reply))
                        selectedReply.value = option.reply
                    }
                )
            }

            // Declared last, the celebration page is drawn above every other layer and passes
            // onContinue through unchanged.
            if (showCelebrationPage.value) {
                CelebrationResultPage(
                    modifier = Modifier.fillMaxSize(),
                    onContinue = onContinue
                )
            }
        }
    }
}
