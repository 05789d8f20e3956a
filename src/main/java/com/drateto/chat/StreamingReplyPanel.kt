/*
 * Builds the reply panel's state, feeds it from the repository's flows and hands it to the panel
 * content, with a free-use badge and an activation dialog drawn over it. Most states are
 * remembered per generationId, so a new generation starts from empty ones while panel geometry,
 * scroll position and the free count carry over. The same state objects go to both the event
 * collector and the content, so the collector's writes show up in the panel directly. Two helpers
 * follow: a one-way reveal flag and a spring that settles the panel height to the height of its
 * state.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first

/**
 * The streaming reply panel: holds the panel's state, fills it from ReplyRepository's events
 * (ReplyEventCollector) and draws it with StreamingReplyPanelContent. With a stored preview
 * (analysisResult) it shows the stored analysis and options and generates nothing.
 */
@Composable
internal fun StreamingReplyPanel(
    chatMessages: String,
    contactName: String,
    conversationSummary: String,
    askRelation: Boolean,
    generationId: Long,
    resolvedImageUri: String?,
    backgroundImageUri: String?,
    saveToHistory: Boolean,
    analysisResult: AnalysisModel?,
    options: List<OptionModel>,
    selectedOptionIndex: Int?,
    verificationConfirmed: Boolean,
    generator: ReplyGenerator,
    analysisProgress: String?,
    analysisLoading: Boolean,
    analysisError: String?,
    onRetryAnalysis: () -> Unit,
    onClose: () -> Unit,
    onUpgradeRequested: () -> Unit,
    onLoginRequested: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Created once for this composition and shared by the preference flows below, the collector
    // and the content.
    val appPreferences = remember { AppPreferences(context) }
    val isPreviewMode = analysisResult != null
    // Seeded with the given options. Null slots stand for options still being produced, which the
    // body reads as still generating.
    val optionSlots = remember(generationId) { mutableStateListOf<OptionModel?>().apply { addAll(options) } }
    // Starts from analysisResult, so in preview mode the analysis is present from the first frame.
    val analysis = remember(generationId) { mutableStateOf(analysisResult) }
    val selectedIndex = remember(generationId) { mutableStateOf(selectedOptionIndex) }
    // This state and the ones keyed like it are rebuilt empty whenever generationId changes.
    val generationError = remember(generationId) { mutableStateOf<String?>(null) }
    val generationErrorTitle = remember(generationId) { mutableStateOf<String?>(null) }
    val errorType = remember(generationId) { mutableStateOf<String?>(null) }
    val isNotChatPage = remember(generationId) { mutableStateOf(false) }
    val sessionId = remember(generationId) { mutableStateOf<String?>(null) }
    val userInput = remember(generationId) { mutableStateOf("") }
    val currentSummary = remember(generationId) { mutableStateOf("") }
    val currentContactName = remember(generationId) { mutableStateOf("") }
    val copiedOptionKey = remember(generationId) { mutableStateOf<String?>(null) }
    // Not keyed, so the scroll position survives a new generationId.
    val listState = rememberLazyListState()
    // Reads false until the stored value arrives, so the first frames act as if the setting were
    // off.
    val omitPeriod = appPreferences.omitPeriod.collectAsState(initial = false)
    val aiMemoryEnabled = appPreferences.aiMemoryEnabled.collectAsState(initial = false)
    val showLicenseKeyDialog = remember(generationId) { mutableStateOf(false) }
    val licenseKeyDialogMessage = remember(generationId) { mutableStateOf<String?>(null) }
    // Not keyed, so the last count received carries over between generations.
    val freeRemaining = remember { mutableStateOf<String?>(null) }
    val isVip = appPreferences.isVip.collectAsState(initial = false)
    val vipExpireTime = appPreferences.vipExpireTime.collectAsState(initial = 0L)
    // Keyed on Unit, so this collection starts once and is not restarted when generationId
    // changes.
    LaunchedEffect(Unit) { ReplyRepository.freeRemainingFlow.collect(FreeRemainingCollector(freeRemaining)) }

    // Preview mode collects no events and shows only what was passed in.
    if (!isPreviewMode) {
        // A new generationId cancels the previous collection and starts one writing to the freshly
        // keyed states.
        LaunchedEffect(generationId) {
            // Read once with first() and passed as a plain Boolean, so changing the setting
            // mid-generation does not reach this collector.
            val aiMemoryOn = appPreferences.aiMemoryEnabled.first()
            ReplyRepository.responseFlow.collect(
                ReplyEventCollector(
                    optionSlots, scope, context, generationId, saveToHistory, resolvedImageUri,
                    generationError, generationErrorTitle, errorType, isNotChatPage, analysis, sessionId,
                    userInput, listState, showLicenseKeyDialog, licenseKeyDialogMessage, mutableStateOf(false),
                    conversationSummary, contactName, appPreferences, currentSummary, currentContactName,
                    selectedIndex, aiMemoryOn, generator
                )
            )
        }
    }

    // StreamingReplyPanelContent returns a function that is called with this BoxWithConstraints
    // scope.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The drag and spring states here are remembered without a key, so panel height and panel
        // state persist across generations. Thresholds are a 1200 px/s fling and an 80 px settle
        // distance. When analysisProgress is null, the default generating text is shown.
        StreamingReplyPanelContent(
            backgroundImageUri = backgroundImageUri,
            dismissSwipeOffsetPx = remember { Animatable(0f) },
            density = density,
            onDismiss = onClose,
            coroutineScope = scope,
            options = optionSlots,
            isAnalyzingScreenshot = analysisLoading,
            screenshotAnalysisError = analysisError,
            historyImageUri = resolvedImageUri,
            conversationSummary = conversationSummary,
            contactName = contactName,
            historyRequestId = generationId,
            flingThresholdPxPerSecond = 1200f,
            settleThresholdPx = 80f,
            entranceOffsetPx = remember { Animatable(0f) },
            isNotChatPage = isNotChatPage,
            analysis = analysis,
            generationError = generationError,
            currentConversationSummary = currentSummary,
            currentContactName = currentContactName,
            panelHeightPxState = remember { mutableFloatStateOf(0f) },
            sessionBarHeightPx = remember { mutableFloatStateOf(0f) },
            dragStartHeightPx = remember { mutableFloatStateOf(0f) },
            settleAnimationVelocityPx = remember { mutableFloatStateOf(0f) },
            panelState = remember { mutableStateOf(PanelState.Collapsed) },
            isDraggingPanel = remember { mutableStateOf(false) },
            dragStartState = remember { mutableStateOf(PanelState.Collapsed) },
            listState = listState,
            hasOpenedInitially = remember { mutableStateOf(false) },
            springDampingRatio = 0.8f,
            springStiffness = 400f,
            copiedOptionKey = copiedOptionKey,
            replyGenerator = generator,
            omitPeriod = omitPeriod,
            triggerLightHaptic = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
            selectedOptionIndex = selectedIndex,
            context = context,
            appPreferences = appPreferences,
            onNavigateToLogin = onLoginRequested,
            onNavigateToActivation = onUpgradeRequested,
            onRetryScreenshot = onRetryAnalysis,
            chatMessages = chatMessages,
            isPreviewMode = isPreviewMode,
            errorType = errorType,
            generationErrorTitle = generationErrorTitle,
            sessionId = sessionId,
            userInput = userInput,
            analyzingText = analysisProgress ?: "正在生成回复..."
        )(this)
        // Shown only to a non-VIP whose expiry time is not in the future, once a count has
        // arrived. Before the stored expiry loads it reads 0, and 0 is never after now, so a known
        // count already shows the badge.
        if (!isVip.value && vipExpireTime.value <= System.currentTimeMillis() && freeRemaining.value != null) {
            // Placed 64 dp below the status bar, centred at the top.
            Surface(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp), RoundedCornerShape(12.dp), Color.sheetBackground) {
                Text("剩余免费次数 ${freeRemaining.value}", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
    // Drawn outside the box so it sits above the panel. Dismissing it clears the flag that shows
    // it.
    if (showLicenseKeyDialog.value) {
        AlertDialog(
            onDismissRequest = { showLicenseKeyDialog.value = false },
            text = { Text(licenseKeyDialogMessage.value.orEmpty()) },
            confirmButton = { ActivationPromptButton(onUpgradeRequested, showLicenseKeyDialog) }
        )
    }
}

/** Once the panel has content to show it stays revealed. */
internal fun revealPanelContent(showPanel: Boolean, contentRevealed: MutableState<Boolean>) {
    // Writes only on true, so a false call leaves the value unchanged.
    if (showPanel) contentRevealed.value = true
}

/** Springs the panel height to the height of its target state, unless a drag or dismiss runs. */
internal suspend fun animatePanelSettle(
    targetState: PanelState,
    isDraggingPanel: MutableState<Boolean>,
    isDismissing: MutableState<Boolean>,
    collapsedPanelHeightPx: Float,
    expandedPanelHeightPx: Float,
    sessionBarHeightPxValue: Float,
    springStiffness: Float,
    springDampingRatio: Float,
    panelHeightPxState: MutableFloatState,
    settleAnimationVelocityPx: MutableFloatState,
) {
    // While a drag or dismiss runs, that gesture owns panelHeightPxState, so no spring is started
    // to compete with it.
    if (isDraggingPanel.value || isDismissing.value) return
    // Closed shrinks to the session bar height. If that height is 0, the panel settles to 0.
    val target = when (targetState) {
        PanelState.Expanded -> expandedPanelHeightPx
        PanelState.Collapsed -> collapsedPanelHeightPx
        PanelState.Closed -> sessionBarHeightPxValue
    }
    // Starts from the current height and the stored velocity, so a fling's speed carries into the
    // spring. Each frame writes the new height.
    animate(
        panelHeightPxState.floatValue, target, settleAnimationVelocityPx.floatValue,
        spring(springDampingRatio, springStiffness)
    ) { value, _ -> panelHeightPxState.floatValue = value }
    // Runs only after the spring completes, so a later settle without a fling starts from rest. If
    // the coroutine is cancelled mid-animation, animate throws and the stored velocity is kept.
    settleAnimationVelocityPx.floatValue = 0f
}
