/*
 * Draws a draggable bottom panel of reply options over a swipeable full-screen background image,
 * with a header row and a close button above it. The caller owns almost all state, passed in as
 * MutableState holders; `invoke` reads it on every recomposition to work out the phase flags, the
 * header text and the panel geometry. Drag deltas and the reply list's nested scroll write the
 * panel height directly into `panelHeightPxState`. When a drag ends, `finishSettlingTo` picks a
 * `PanelState`, and an effect keyed on that state hands the settle animation to
 * `animatePanelSettle`. Every animated dismissal goes through one guarded lambda, so it starts at
 * most once.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Holds caller-owned values and state holders; each MutableState here is shared with the caller
 * and with `StreamingReplyPanelBody`, so a write in one place is seen by all of them on the next
 * recomposition.
 */
internal class StreamingReplyPanelContent(
    private val backgroundImageUri: String?,
    private val dismissSwipeOffsetPx: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val options: SnapshotStateList<OptionModel?>,
    private val isAnalyzingScreenshot: Boolean,
    private val screenshotAnalysisError: String?,
    private val historyImageUri: String?,
    private val conversationSummary: String,
    private val contactName: String,
    private val historyRequestId: Long,
    private val flingThresholdPxPerSecond: Float,
    private val settleThresholdPx: Float,
    private val entranceOffsetPx: Animatable<Float, AnimationVector1D>,
    private val isNotChatPage: MutableState<Boolean>,
    private val analysis: MutableState<AnalysisModel?>,
    private val generationError: MutableState<String?>,
    private val currentConversationSummary: MutableState<String>,
    private val currentContactName: MutableState<String>,
    private val panelHeightPxState: MutableFloatState,
    private val sessionBarHeightPx: MutableFloatState,
    private val dragStartHeightPx: MutableFloatState,
    private val settleAnimationVelocityPx: MutableFloatState,
    private val panelState: MutableState<PanelState>,
    private val isDraggingPanel: MutableState<Boolean>,
    private val dragStartState: MutableState<PanelState>,
    private val listState: LazyListState,
    private val hasOpenedInitially: MutableState<Boolean>,
    private val springDampingRatio: Float,
    private val springStiffness: Float,
    private val copiedOptionKey: MutableState<String?>,
    private val replyGenerator: ReplyGenerator,
    private val omitPeriod: State<Boolean>,
    private val triggerLightHaptic: () -> Unit,
    private val selectedOptionIndex: MutableState<Int?>,
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val onNavigateToLogin: () -> Unit,
    private val onNavigateToActivation: () -> Unit,
    private val onRetryScreenshot: () -> Unit,
    private val chatMessages: String,
    private val isPreviewMode: Boolean,
    private val errorType: MutableState<String?>,
    private val generationErrorTitle: MutableState<String?>,
    private val sessionId: MutableState<String?>,
    private val userInput: MutableState<String>,
    private val analyzingText: String
) {
    // Must run inside a BoxWithConstraints, because it reads `scope.maxHeight` and calls `align`
    // on the scope's modifiers.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {

            // Full screen background with swipe-to-dismiss gesture
            backgroundImageUri?.let { uri ->
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { IntOffset(dismissSwipeOffsetPx.value.roundToInt(), 0) }
                        .pointerInput(uri) {
                            // The detector is rebuilt whenever `uri` changes, because
                            // `pointerInput(uri)` restarts its block on a new key; it moves the
                            // image through `dismissSwipeOffsetPx`.
                            SwipeDragDetector(
                                density = this@StreamingReplyPanelContent.density,
                                onDismiss = onDismiss,
                                coroutineScope = coroutineScope,
                                dismissSwipeOffsetPx = dismissSwipeOffsetPx
                            )(this)
                        },
                    contentScale = ContentScale.Crop
                )
            }

            // Phase state tracking
            val hasResult =
                !isNotChatPage.value && (analysis.value == null || options.any { it == null })
            // True on a chat page once screenshot analysis has stopped and either the analysis
            // exists or every option slot is filled; it becomes `isAnalyzingFinished` for the
            // header.
            val isLoading =
                !isNotChatPage.value && !isAnalyzingScreenshot && (analysis.value != null || options.all { it != null })
            // Either a generation error held in state or a screenshot analysis error passed in
            // hides the panel content.
            val hasError = generationError.value != null || screenshotAnalysisError != null
            // Shows the panel while a screenshot is being analysed, while results are pending, or
            // when a history image exists, but never off a chat page or after an error.
            val showPanel =
                !isNotChatPage.value && !hasError && (isAnalyzingScreenshot || hasResult || historyImageUri != null)

            // Track when panel content should be first visible
            val contentRevealed = remember { mutableStateOf(showPanel) }
            // Relaunches on each change of `showPanel` and hands the new value to
            // `revealPanelContent`, which decides when `contentRevealed` (the header overlay's
            // visibility flag) follows it.
            LaunchedEffect(showPanel) {
                revealPanelContent(showPanel, contentRevealed)
            }

            // The summary is taken in priority order: the live state value, then the constructor
            // value, then the analysis result; it is empty if none is filled.
            val summary = when {
                currentConversationSummary.value.isNotBlank() -> currentConversationSummary.value
                conversationSummary.isNotBlank() -> conversationSummary
                analysis.value?.conversationSummary.isNullOrBlank().not() -> analysis.value!!.conversationSummary
                else -> ""
            }
            // Placeholder names are skipped in the state value and the constructor value. An
            // analysis name is used only if it is not one of two placeholders, otherwise the
            // default name is used; the result is never blank.
            val rawContactName = when {
                currentContactName.value.isNotBlank() && currentContactName.value != "首页记录" && currentContactName.value != "聊天记录" && currentContactName.value != "未知" && currentContactName.value != "对方" -> currentContactName.value
                contactName.isNotBlank() && contactName != "首页记录" && contactName != "聊天记录" && contactName != "未知" && contactName != "对方" -> contactName
                analysis.value?.contactName.isNullOrBlank().not() -> if (analysis.value!!.contactName != "未知" && analysis.value!!.contactName != "对方") analysis.value!!.contactName else "联系人"
                else -> "联系人"
            }
            // Recomputed only when the name, summary or analysis changes. For example, name "A"
            // with a blank summary and analysis intent "x" gives "A · x". With no detail and a
            // default or placeholder name, the result is null and the header shows an empty
            // string.
            val headerText = remember(rawContactName, summary, analysis.value) {
                val detail = when {
                    summary.isNotBlank() -> summary
                    analysis.value?.conversationSummary.isNullOrBlank().not() -> analysis.value!!.conversationSummary
                    analysis.value?.intent.isNullOrBlank().not() -> analysis.value!!.intent
                    else -> ""
                }
                when {
                    detail.isNotBlank() -> "$rawContactName · $detail"
                    // Without any detail, placeholder names are not shown
                    rawContactName.isBlank() || rawContactName == "联系人" || rawContactName == "首页记录" || rawContactName == "聊天记录" || rawContactName == "未知" || rawContactName == "对方" -> null
                    else -> rawContactName
                }
            }

            // Dismiss state and animated dismiss action
            val isDismissing = remember { mutableStateOf(false) }
            // Once `isDismissing` is set it stays true for the rest of this composition, so
            // repeated taps or copy events cannot launch a second dismiss animation. The flag also
            // hides the header overlay and the close button, and the settle effect is told about
            // it.
            val dismissWithAnimation = remember(coroutineScope, historyRequestId, onDismiss) {
                {
                    if (!isDismissing.value) {
                        isDismissing.value = true
                        coroutineScope.launch {
                            PerformDismissAnimationAction(historyRequestId, onDismiss, panelHeightPxState)(this)
                        }
                    }
                }
            }

            // The expanded height is the available height minus the header's bottom edge plus
            // 20dp, with that reserve at least 80dp and the result at least 200dp. For example,
            // 800dp available and a header bottom of 100dp give 800 − 120 = 680dp expanded and
            // min(680, 460) = 460dp collapsed.
            val maxPanelHeight = scope.maxHeight
            val sessionBarHeight = 70.dp
            val sessionBarHeightPxValue = with(density) { sessionBarHeight.toPx() }
            val headerContentBottomPx = remember { mutableStateOf(0f) }
            val headerContentBottomDp = with(density) { headerContentBottomPx.value.toDp() }
            val expandedPanelHeightDp =
                (maxPanelHeight - (headerContentBottomDp + 20.dp).coerceAtLeast(80.dp))
                    .coerceAtLeast(200.dp)
            val collapsedPanelHeightDp = expandedPanelHeightDp.coerceAtMost(460.dp)
            val collapsedPanelHeightPx = with(density) { collapsedPanelHeightDp.toPx() }
            val expandedPanelHeightPx = with(density) { expandedPanelHeightDp.toPx() }
            // Clamped for drawing, so a rubber-band overshoot stored in the state never draws the
            // panel taller than expanded or with a negative height.
            val panelHeightPx = panelHeightPxState.floatValue.coerceIn(0f, expandedPanelHeightPx)
            val panelHeightDp = with(density) { panelHeightPx.toDp() }

            // 根据高度比例动态调整布局参数
            val progress =
                ((panelHeightPx - collapsedPanelHeightPx) / (expandedPanelHeightPx - collapsedPanelHeightPx).coerceAtLeast(
                    1f
                )).coerceIn(0f, 1f)
            val easedProgress = FastOutSlowInEasing.transform(progress)

            // As the panel expands, the side and bottom insets shrink to zero so it reaches the
            // screen edges, and the inner padding grows from 16dp to 24dp.
            val horizontalPadding = lerp(8.dp, 0.dp, easedProgress)
            val bottomPadding = lerp(8.dp, 0.dp, easedProgress)
            val panelCornerRadius = 28.dp
            val contentPadding = lerp(16.dp, 24.dp, easedProgress)

            // The measured session bar height comes from state; `sessionBarHeightPxValue` is a
            // fixed 70dp value used only for the settle animation.
            val targetSessionBarHeightPx = sessionBarHeightPx.floatValue
            // Measures how far the panel sits below its expanded height. The session bar shows the
            // part of its height not taken by that gap. For example, a 210px bar and a 100px gap
            // show 110px; at collapsed height the gap usually exceeds the bar, so 0px shows.
            val minRevealPx = (expandedPanelHeightPx - panelHeightPx).coerceAtLeast(0f)
            val sessionBarOffsetPx = (targetSessionBarHeightPx - minRevealPx).coerceIn(
                0f,
                targetSessionBarHeightPx
            )
            val sessionBarOffsetDp = with(density) { sessionBarOffsetPx.toDp() }

            // Apply rubber band resistance when dragging beyond bounds
            val applyDragResistance: (Float) -> Float = remember(expandedPanelHeightPx) {
                { targetHeight ->
                    when {
                        targetHeight < 0f -> {
                            // Beyond top - apply resistance
                            val overDrag = -targetHeight
                            val resistance = 0.18f // Lower = more resistance
                            -(overDrag * resistance)
                        }

                        targetHeight > expandedPanelHeightPx -> {
                            // Beyond max - apply resistance
                            val overDrag = targetHeight - expandedPanelHeightPx
                            val resistance = 0.18f // Lower = more resistance
                            expandedPanelHeightPx + (overDrag * resistance)
                        }

                        else -> targetHeight // Normal range - no resistance
                    }
                }
            }

            // Snaps to the nearest band. With collapsed 1380px and expanded 2040px, a height of
            // 690px or less closes, 1710px or more expands, and anything between collapses.
            val determineSnapTarget: (Float) -> PanelState = remember(
                collapsedPanelHeightPx,
                expandedPanelHeightPx
            ) {
                { height ->
                    when {
                        height <= collapsedPanelHeightPx * 0.5f -> PanelState.Closed
                        height >= (collapsedPanelHeightPx + expandedPanelHeightPx) * 0.5f -> PanelState.Expanded
                        else -> PanelState.Collapsed
                    }
                }
            }

            // Velocity is in drag units, so negative means upward, toward a taller panel. Rules
            // are tried in order: a fast fling, then travel since drag start against
            // `settleThresholdPx`, then the origin-specific snap.
            val resolveSettleTarget: (Float, Float, PanelState) -> PanelState = remember(
                flingThresholdPxPerSecond,
                collapsedPanelHeightPx,
                settleThresholdPx,
                expandedPanelHeightPx,
                determineSnapTarget
            ) {
                { height, velocity, origin ->
                    val startHeight = dragStartHeightPx.floatValue
                    when {
                        velocity <= -flingThresholdPxPerSecond ->
                            PanelState.Expanded

                        // A fast downward fling closes the panel. The exception is a fling from
                        // expanded that is slower than 1.8× the threshold while the height is
                        // above 35% of collapsed; that only collapses.
                        velocity >= flingThresholdPxPerSecond -> {
                            // 从展开状态下拉关闭时，允许更大的惯性距离
                            if (origin == PanelState.Expanded &&
                                height > collapsedPanelHeightPx * 0.35f &&
                                velocity < flingThresholdPxPerSecond * 1.8f
                            ) {
                                PanelState.Collapsed
                            } else {
                                PanelState.Closed
                            }
                        }

                        // Taller than at drag start by at least the threshold means expand. The
                        // next branch handles the same shortfall in the other direction, closing
                        // unless the drag began expanded and the panel is still above 35% of
                        // collapsed.
                        height - startHeight >= settleThresholdPx ->
                            PanelState.Expanded

                        startHeight - height >= settleThresholdPx -> {
                            // 从展开状态下拉时，高度仍足够则停在折叠状态
                            if (origin == PanelState.Expanded && height > collapsedPanelHeightPx * 0.35f) {
                                PanelState.Collapsed
                            } else {
                                PanelState.Closed
                            }
                        }

                        else -> when (origin) {
                            // For small, slow moves: from collapsed, use the band snap; from
                            // expanded, collapse only if pulled down by more than the threshold;
                            // from closed, open to collapsed once taller than the threshold.
                            PanelState.Collapsed -> determineSnapTarget(height)
                            PanelState.Expanded -> if (height < expandedPanelHeightPx - settleThresholdPx) {
                                PanelState.Collapsed
                            } else {
                                PanelState.Expanded
                            }
                            PanelState.Closed -> if (height > settleThresholdPx) PanelState.Collapsed else PanelState.Closed
                        }
                    }
                }
            }

            // A drag delta is subtracted from the height, so dragging up makes the panel taller;
            // every result passes through the rubber band.
            val panelDraggableState = rememberDraggableState { delta ->
                val newValue = panelHeightPxState.floatValue - delta
                panelHeightPxState.floatValue = applyDragResistance(newValue)
            }

            // Keyed on `panelHeightPx`, so the lambda always sees the height from the latest
            // recomposition. The velocity is negated into height units for the settle spring.
            val finishSettlingTo: (Float, PanelState, Boolean) -> Unit = remember(
                resolveSettleTarget,
                panelHeightPx
            ) {
                { velocity, origin, allowClose ->
                    val target = resolveSettleTarget(panelHeightPx, velocity, origin)
                    settleAnimationVelocityPx.floatValue = -velocity
                    // 当不允许关闭时，不直接设置 Closed 状态
                    // 而是停在 Collapsed 状态，确保用户可以重新打开面板
                    val finalTarget = if (target == PanelState.Closed && !allowClose) {
                        PanelState.Collapsed
                    } else {
                        target
                    }
                    // The target state is written before `isDraggingPanel` is cleared; both are
                    // keys of the settle effect, so it relaunches with the final target.
                    panelState.value = finalTarget
                    isDraggingPanel.value = false
                }
            }

            // On drag start, the current height and snap state are recorded as the origin. On
            // stop, the settle is delegated with that origin.
            val panelDraggableModifier = Modifier.draggable(
                state = panelDraggableState,
                orientation = Orientation.Vertical,
                onDragStarted = {
                    PanelDragStartAction(panelHeightPx, determineSnapTarget, isDraggingPanel, dragStartHeightPx, dragStartState)(this, it)
                },
                onDragStopped = { velocity ->
                    PanelDragSettleAction(finishSettlingTo, dragStartState)(this, velocity)
                }
            )

            // Rebuilt on every recomposition with the current heights. It shares the drag-start
            // state, the height state and `finishSettlingTo`, so scrolling the list can move and
            // settle the panel like a direct drag.
            val listNestedScrollConnection = ReplyListNestedScrollConnection(
                listState = listState,
                panelHeightPx = panelHeightPx,
                applyRubberBand = applyDragResistance,
                collapsedPanelHeightPx = collapsedPanelHeightPx,
                expandedPanelHeightPx = expandedPanelHeightPx,
                panelState = panelState,
                isDraggingPanel = isDraggingPanel,
                dragStartHeightPx = dragStartHeightPx,
                dragStartState = dragStartState,
                panelHeightPxState = panelHeightPxState,
                settlePanelDrag = finishSettlingTo
            )

            // Keyed only on the collapsed height, so the entrance logic runs again whenever the
            // layout changes that height; `hasOpenedInitially` is passed along with it.
            LaunchedEffect(
                collapsedPanelHeightPx
            ) {
                PanelEntranceAnimation(collapsedPanelHeightPx, entranceOffsetPx, density, hasOpenedInitially, panelHeightPxState, panelState)()
            }

            // Any change to the target state, the dragging or dismissing flags, or either height
            // cancels the running settle and starts a new one from the current height state.
            LaunchedEffect(
                panelState.value,
                isDraggingPanel.value,
                isDismissing.value,
                collapsedPanelHeightPx,
                expandedPanelHeightPx
            ) {
                animatePanelSettle(
                    targetState = panelState.value,
                    isDraggingPanel = isDraggingPanel,
                    isDismissing = isDismissing,
                    collapsedPanelHeightPx = collapsedPanelHeightPx,
                    expandedPanelHeightPx = expandedPanelHeightPx,
                    sessionBarHeightPxValue = sessionBarHeightPxValue,
                    springStiffness = springStiffness,
                    springDampingRatio = springDampingRatio,
                    panelHeightPxState = panelHeightPxState,
                    settleAnimationVelocityPx = settleAnimationVelocityPx
                )
            }

            // React to changes of the copied option
            LaunchedEffect(copiedOptionKey.value) {
                // Relaunched on every change of the copied key, including when it is cleared; the
                // dismiss it can trigger is the guarded one.
                CopiedDismissDelay(dismissWithAnimation, copiedOptionKey)()
            }

            // A full-screen click target with no ripple, placed under the panel so that only taps
            // outside the panel reach it.
            val interactionSourceForPanel = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = interactionSourceForPanel,
                        indication = null,
                        onClick = {
                            panelState.value =
                                when (panelState.value) {
                                    // Each outside tap steps the panel down one level: expanded
                                    // collapses, collapsed closes, and closed stays closed.
                                    PanelState.Expanded -> PanelState.Collapsed
                                    PanelState.Closed -> PanelState.Closed
                                    PanelState.Collapsed -> PanelState.Closed
                                }
                        }
                    )
            )

            // Floating panel container
            Surface(
                modifier = scope.run {
                    // Size and alignment come first; the entrance offset is applied afterwards, so
                    // it slides the panel without changing its measured height.
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(
                            start = horizontalPadding,
                            top = 0.dp,
                            end = horizontalPadding,
                            bottom = bottomPadding
                        )
                        .fillMaxWidth()
                        .height(panelHeightDp)
                }
                    .offset { IntOffset(0, entranceOffsetPx.value.roundToInt()) }
                    .then(panelDraggableModifier),
                shape = RoundedCornerShape(panelCornerRadius),
                color = Color.sheetBackground,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = null
            ) {
            // The body gets both the visible session bar height and the hidden offset, so it can
            // place the bar in step with the panel height.
            StreamingReplyPanelBody(
                    panelState = panelState,
                    visibleSessionBarHeightPx = sessionBarOffsetPx,
                    options = options,
                    contactName = contactName,
                    replyGenerator = replyGenerator,
                    coroutineScope = coroutineScope,
                    sessionBarHiddenOffsetPx = minRevealPx,
                    replyListNestedScrollConnection = listNestedScrollConnection,
                    visibleSessionBarHeight = sessionBarOffsetDp,
                    listState = listState,
                    analysis = analysis,
                    omitPeriod = omitPeriod,
                    triggerLightHaptic = triggerLightHaptic,
                    selectedOptionIndex = selectedOptionIndex,
                    context = context,
                    appPreferences = appPreferences,
                    historyRequestId = historyRequestId,
                    performDismissAnimation = dismissWithAnimation,
                    cardContentHorizontalPadding = contentPadding,
                    onNavigateToLogin = onNavigateToLogin,
                    onNavigateToActivation = onNavigateToActivation,
                    historyImageUri = historyImageUri,
                    onRetryScreenshot = onRetryScreenshot,
                    chatMessages = chatMessages,
                    isPreviewMode = isPreviewMode,
                    onDismiss = onDismiss,
                    isNotChatPage = isNotChatPage,
                    generationError = generationError,
                    errorType = errorType,
                    generationErrorTitle = generationErrorTitle,
                    sessionId = sessionId,
                    copiedOptionKey = copiedOptionKey,
                    userInput = userInput,
                    sessionBarHeightPx = sessionBarHeightPx
                )()
            }

            // 标题与按钮
            Box(
                modifier = scope.run {
                    // The header sits below the status bar inset, on top of the panel area, and is
                    // composed after the panel so it draws above it.
                    Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
                }
                    .onGloballyPositioned { coordinates ->
                        val bottom = coordinates.positionInRoot().y + coordinates.size.height
                        // Only a positive bottom edge is stored, so an unplaced header does not
                        // reset the value. The stored value feeds the expanded-height calculation
                        // on the next recomposition.
                        if (bottom > 0f) headerContentBottomPx.value = bottom
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // AnalyzingOverlay - fade in/out based on panel visibility
                androidx.compose.animation.AnimatedVisibility(
                    visible = contentRevealed.value && !isDismissing.value,
                    modifier = Modifier.align(Alignment.CenterStart).padding(end = 54.dp),
                    enter = androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)),
                    exit = androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300))
                ) {
                    // While results are pending, the header shows the analysing text; once
                    // `isLoading` is true it switches to the header text, or an empty string when
                    // that is null.
                    AnalyzingProgressContent(
                        analyzingText = analyzingText,
                        isAnalyzingFinished = isLoading,
                        analyzingFinishedText = headerText.orEmpty(),
                        isInPreviewMode = isPreviewMode
                    )(this)
                }
                // 关闭按钮 - With fade in/out animation
                androidx.compose.animation.AnimatedVisibility(
                    visible = !isDismissing.value,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    enter = androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)),
                    exit = androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300))
                ) {
                    // The close button uses the same guarded lambda, so tapping it during a
                    // copy-triggered dismiss does nothing extra.
                    CloseButtonContent(dismissWithAnimation)(this)
                }
            }


    }
}
