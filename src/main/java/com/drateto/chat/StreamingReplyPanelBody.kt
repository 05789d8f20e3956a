/*
 * Renders the body of a bottom reply panel whose layout depends on the shared PanelState held in
 * panelState. When the panel is Closed it shows only a drag handle and a hint, and the whole area
 * becomes a tap target that moves the state to Collapsed. Otherwise it shows a header card (a
 * not-chat-page card, an error card, or crossfading analysis/loading content), a lazy list of
 * reply options and a bottom disclaimer. When sessionId is set, a session input bar is drawn over
 * the bottom, its measured height is written back into sessionBarHeightPx, and its send actions
 * start generation through ReplyRepository. All state comes in as snapshot holders owned by the
 * caller, so this class only reads and writes them and recomposes when they change.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the panel body needs as constructor fields, so the composable can be invoked
 * with no parameters. The MutableState fields are shared with the caller, and writes made here
 * (panel state, error fields, user input, session bar height) are seen by anyone else who reads
 * them.
 */
internal class StreamingReplyPanelBody(
    private val panelState: MutableState<PanelState>,
    private val visibleSessionBarHeightPx: Float,
    private val options: SnapshotStateList<OptionModel?>,
    private val contactName: String,
    private val replyGenerator: ReplyGenerator,
    private val coroutineScope: CoroutineScope,
    private val sessionBarHiddenOffsetPx: Float,
    private val replyListNestedScrollConnection: NestedScrollConnection,
    private val visibleSessionBarHeight: Dp,
    private val listState: LazyListState,
    private val analysis: MutableState<AnalysisModel?>,
    private val omitPeriod: State<Boolean>,
    private val triggerLightHaptic: () -> Unit,
    private val selectedOptionIndex: MutableState<Int?>,
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val historyRequestId: Long,
    private val performDismissAnimation: () -> Unit,
    private val cardContentHorizontalPadding: Dp,
    private val onNavigateToLogin: () -> Unit,
    private val onNavigateToActivation: () -> Unit,
    private val historyImageUri: String?,
    private val onRetryScreenshot: () -> Unit,
    private val chatMessages: String,
    private val isPreviewMode: Boolean,
    private val onDismiss: () -> Unit,
    private val isNotChatPage: MutableState<Boolean>,
    private val generationError: MutableState<String?>,
    private val errorType: MutableState<String?>,
    private val generationErrorTitle: MutableState<String?>,
    private val sessionId: MutableState<String?>,
    private val copiedOptionKey: MutableState<String?>,
    private val userInput: MutableState<String>,
    private val sessionBarHeightPx: MutableFloatState
) {
    // Builds the whole panel tree from the current values of the shared states. It reads
    // panelState, analysis, generationError, isNotChatPage, sessionId and options during
    // composition, so a change to any of them recomposes this body.
    @Composable
    operator fun invoke() {
        // A single remembered interaction source, passed with a null indication, so tapping the
        // closed panel shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Remembered so the same lambda instance survives recomposition. It only moves the panel
        // from Closed to Collapsed, never straight to Expanded.
        val collapsePanel: () -> Unit = remember {
            { panelState.value = PanelState.Collapsed }
        }
        // The outer box fills the space above the navigation bar. Its click handler is enabled
        // only while the panel is Closed, so in the Collapsed and Expanded states taps reach the
        // content instead.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = panelState.value == PanelState.Closed,
                    onClick = collapsePanel
                )
        ) {
            // The Closed state shows a compact handle and hint in place of the analysis and the
            // list.
            if (panelState.value == PanelState.Closed) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Drag handle: a 40 by 4 dp rounded bar in the outline variant colour. The
                        // same bar is drawn at the top of the open layout.
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(2.dp)
                                )
                                .size(40.dp, 4.dp)
                        )
                    }
                    // Swipe hint text with no handler of its own; the outer clickable handles taps
                    // in this state.
                    Text(
                        "上滑来继续查看分析内容",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            } else {
                // Open layout (Collapsed or Expanded): handle, header card, spacer, option list
                // and optional room for the session bar, stacked top to bottom.
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .background(
                                    MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(2.dp)
                                )
                                .size(40.dp, 4.dp)
                        )
                    }
                    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // The header follows a fixed priority. The not-chat-page card comes first,
                        // then an error card only while no analysis has arrived, and otherwise the
                        // analysis or loading content. An error set after an analysis exists is
                        // therefore not shown here.
                        if (isNotChatPage.value) {
                            // In preview mode, closing dismisses through onDismiss; otherwise it
                            // only sets the panel to Closed.
                            val closeNotChatPage: () -> Unit = {
                                if (isPreviewMode) {
                                    onDismiss()
                                } else {
                                    panelState.value = PanelState.Closed
                                }
                            }
                            NotChatPageCard(closeNotChatPage)
                        } else if (analysis.value == null && generationError.value != null) {
                            // Maps errorType to a default title, and any unknown or null type
                            // falls to the generic failure title. The same three known keys drive
                            // actionText and onErrorAction below.
                            val defaultTitle = when (errorType.value) {
                                "unauthorized" -> "未授权访问"
                                "quota" -> "免费额度已用尽"
                                "dismissable" -> "服务暂时不可用"
                                else -> "生成失败"
                            }
                            // A non-blank title from the error replaces the default one
                            val title = generationErrorTitle.value?.takeIf { !it.isBlank() } ?: defaultTitle
                            // The button label uses the same keys. For example, errorType "quota"
                            // yields the quota title, the membership label and a call to
                            // onNavigateToActivation.
                            val actionText = when (errorType.value) {
                                "unauthorized" -> "去登录"
                                "quota" -> "解锁会员"
                                "dismissable" -> "好的"
                                else -> "再试一次"
                            }
                            // Falls back to a fixed text if the value is null, although this
                            // branch is only entered when generationError is non-null.
                            val message = generationError.value ?: "未知错误"
                            // Captures errorType before clearing it, because all three error
                            // fields are reset first so the error card disappears on the next
                            // recomposition. Reading errorType.value after the reset would always
                            // give null and always take the else branch.
                            val onErrorAction: () -> Unit = {
                                val clickedErrorType = errorType.value
                                generationError.value = null
                                generationErrorTitle.value = null
                                errorType.value = null
                                when (clickedErrorType) {
                                    "unauthorized" -> onNavigateToLogin()
                                    "quota" -> onNavigateToActivation()
                                    "dismissable" -> performDismissAnimation()
                                    else -> {
                                        // The generic retry chooses a path. It retries the
                                        // screenshot when historyImageUri is set. Otherwise it
                                        // calls regenerate if ReplyRepository has a last request,
                                        // and failing that it starts a fresh generation from
                                        // chatMessages and contactName.
                                        if (historyImageUri != null) {
                                            onRetryScreenshot()
                                        } else if (ReplyRepository.hasLastRequest()) {
                                            ReplyRepository.regenerate(replyGenerator, coroutineScope, context)
                                        } else {
                                            ReplyRepository.startGeneration(
                                                chatMessages,
                                                contactName,
                                                replyGenerator,
                                                coroutineScope
                                            )
                                        }
                                    }
                                }
                            }
                            // The 120 dp minimum height keeps the error card from shrinking when
                            // the message is short.
                            ErrorCard(
                                title,
                                message,
                                actionText,
                                onErrorAction,
                                Modifier.heightIn(min = 120.dp)
                            )
                        } else {
                            // Crossfades over 200 ms, keyed on the analysis value. Going from null
                            // to a loaded analysis fades the loading content into the card, and
                            // each distinct analysis value starts a new fade.
                            Crossfade(
                                targetState = analysis.value,
                                animationSpec = tween(200),
                                label = "AnalysisFade"
                            ) { targetAnalysis ->
                                AnalysisCardOrLoadingContent(targetAnalysis, cardContentHorizontalPadding)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The session bar counts only when a session exists and its visible height is
                    // positive. A bar pushed fully off screen, with a visible height of 0, adds no
                    // padding.
                    val hasSessionBar = sessionId.value != null && visibleSessionBarHeightPx > 0f
                    // Leave room at the end of the list for the disclaimer and the session bar
                    val listBottomPadding = if (!isNotChatPage.value) {
                        // Example: with a 56 dp visible bar, the chat-page list gets 84 dp of
                        // bottom padding, and 28 dp without the bar. The extra 20 dp over the
                        // non-chat case leaves room for the disclaimer overlay, which is drawn
                        // only on chat pages.
                        if (hasSessionBar) visibleSessionBarHeight + 28.dp else 28.dp
                    } else {
                        if (hasSessionBar) visibleSessionBarHeight + 8.dp else 8.dp
                    }
                    // weight(1f) makes the list take all the height left in the column after the
                    // header and spacers.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .then(
                                if (panelState.value == PanelState.Expanded) {
                                    // Nested scroll and user scrolling are both tied to Expanded.
                                    // In Collapsed the list neither scrolls nor reports scroll
                                    // deltas to replyListNestedScrollConnection.
                                    Modifier.nestedScroll(replyListNestedScrollConnection)
                                } else {
                                    Modifier
                                }
                            )
                            .padding(horizontal = 16.dp),
                        state = listState,
                        contentPadding = PaddingValues(bottom = listBottomPadding),
                        userScrollEnabled = panelState.value == PanelState.Expanded
                    ) {
                        // Creates one item per slot in options, including slots that are still
                        // null. ReplyOptionItemContent is built with the shared states and invoked
                        // on the item scope with the index; how a null slot renders is up to it.
                        items(options.size) { index ->
                            ReplyOptionItemContent(
                                options,
                                triggerLightHaptic,
                                selectedOptionIndex,
                                omitPeriod,
                                context,
                                coroutineScope,
                                appPreferences,
                                historyRequestId,
                                performDismissAnimation,
                                cardContentHorizontalPadding,
                                onNavigateToLogin,
                                onNavigateToActivation,
                                historyImageUri,
                                onRetryScreenshot,
                                replyGenerator,
                                chatMessages,
                                contactName,
                                analysis,
                                copiedOptionKey,
                                generationError,
                                errorType,
                                generationErrorTitle
                            )(this, index)
                        }
                    }
                    // Reserves the bar's visible height below the list so the overlaid session
                    // input area does not cover the last items.
                    if (hasSessionBar) {
                        Spacer(modifier = Modifier.height(visibleSessionBarHeight))
                    }
                }
                // The disclaimer overlay appears only on chat pages. It is aligned to the bottom
                // of the outer box and lifted by visibleSessionBarHeightPx so it rests just above
                // the session bar.
                if (!isNotChatPage.value) {
                    // The gradient runs from transparent to the sheet colour, so list content
                    // scrolling underneath fades out before the disclaimer. The 22 dp top padding
                    // sets the height of that fade.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .offset { IntOffset(0, -visibleSessionBarHeightPx.toInt()) }
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.SheetBackground.copy(alpha = 0.4f),
                                        Color.SheetBackground.copy(alpha = 0.85f),
                                        Color.SheetBackground
                                    )
                                )
                            )
                            .padding(top = 22.dp, bottom = 1.dp),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // Kept to a single ellipsized line so the disclaimer never grows taller
                        // than its overlay.
                        Text(
                            "AI生成的回复仅供参考，请根据实际情况进行选择。",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                }
            }
            // This sits outside the if/else above, so the session bar is drawn whenever a session
            // id exists, in every panel state including Closed.
            if (sessionId.value != null) {
                // Generation counts as in progress while no analysis has arrived or any option
                // slot is still null. For example, three slots with one null give true.
                val isGenerating = analysis.value == null || options.any { it == null }
                // A null prompt comes from the plain send action: the typed input is used, or a
                // fixed default request if the input is blank. Tag actions arrive as "#" plus the
                // tag. The input is cleared after the request is started.
                val regenerate: (String?) -> Unit = { prompt ->
                    val text = prompt ?: userInput.value.ifBlank { "再生成三条回复" }
                    ReplyRepository.startImageChatGeneration(
                        null,
                        text,
                        contactName,
                        replyGenerator,
                        coroutineScope,
                        sessionId.value,
                        true
                    )
                    userInput.value = ""
                }
                // Remembered so onGloballyPositioned gets a stable callback. Each layout pass
                // stores the bar's measured pixel height in the shared sessionBarHeightPx held by
                // the caller.
                val updateSessionBarHeight: (LayoutCoordinates) -> Unit = remember {
                    { coordinates -> sessionBarHeightPx.floatValue = coordinates.size.height.toFloat() }
                }
                // A stable setter that writes each edit straight into the shared userInput state.
                val onUserInputChange: (String) -> Unit = remember {
                    { input -> userInput.value = input }
                }
                // The lambda offset moves the bar by sessionBarHiddenOffsetPx at placement time.
                // Offset does not change size, so the height reported to updateSessionBarHeight is
                // the bar's full height even when part of it is shifted away.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset { IntOffset(0, sessionBarHiddenOffsetPx.toInt()) }
                        .onGloballyPositioned(updateSessionBarHeight)
                ) {
                    SessionInputArea(
                        userInput.value,
                        onUserInputChange,
                        {
                            // Each send or tag action gives a light haptic before starting
                            // generation.
                            triggerLightHaptic()
                            regenerate(null)
                        },
                        { tag ->
                            triggerLightHaptic()
                            regenerate("#" + tag)
                        },
                        isGenerating
                    )
                }
            }
        }
    }
}
