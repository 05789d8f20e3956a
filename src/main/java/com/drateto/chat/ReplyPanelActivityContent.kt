/*
 * Renders the reply panel for the activity's current generation request and switches between
 * screenshot analysis, OCR verification and streaming replies based on a per-request screen state.
 * All mutable UI state is created inside a block keyed by the generation id, so a new id starts
 * from fresh holders. A LaunchedEffect gets a ReplyEffectBlock that holds these holders, and the
 * screens change the same holders through callbacks. Retrying works by incrementing a counter that
 * is one of the effect's keys. Submitting the verification form starts a ReplySubmitBlock on the
 * composition's coroutine scope.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Column
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Has no state of its own beyond the activity; every piece of panel state is created inside
 * Content's composition and passed explicitly to the effect, the submit block and the screens.
 */
internal class ReplyPanelActivityContent(
    private val activity: ReplyPanelActivity
) {
    @Composable
    fun Content() {
        // Returns without emitting any UI while the activity has no generation params, so the
        // panel stays empty until they arrive.
        val params = activity.generationParams.value ?: return
        val previewSnapshot = ReplyPreviewStore.peek(params.id)
        val imageContext = ImageReplyContextStore.peek(params.id)
        // Params take priority; the stored image reply context only supplies the URI when params
        // carry none, and the result may still be null.
        val resolvedImageUri = params.imageUri ?: imageContext?.imageUri
        // The whole panel, including its coroutine scope, is rebuilt for each generation id
        key(params.id) {
            // Read inside the key block, so the preferences below are built with the context
            // current for this generation id.
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val preferences = remember { AppPreferences(context) }
            // Every new generation id starts on the streaming screen; only writes to this holder
            // move it to analysis or verification.
            val screenState = remember(params.id) { mutableStateOf(PanelScreenState.STREAMING_REPLIES) }
            val ocrText = remember(params.id) { mutableStateOf("") }
            val verificationOptions = remember(params.id) { mutableStateListOf<OptionModel>() }
            val selectedRelation = remember(params.id) { mutableStateOf("") }
            val relationConfirmed = remember(params.id) { mutableStateOf(false) }
            val analysisLoading = remember(params.id) { mutableStateOf(false) }
            val analysisError = remember(params.id) { mutableStateOf<String?>(null) }
            val analysisProgress = remember(params.id) { mutableStateOf<String?>(null) }
            val analysisRetryCount = remember(params.id) { mutableStateOf(0) }

            // The effect restarts whenever the id, the resolved image URI or the retry count
            // changes. Bumping the count from 0 to 1 cancels the running ReplyEffectBlock and
            // launches a new one, which is how both retry callbacks rerun the work. readRetryCount
            // reads the state during composition, so each change recomposes and supplies the new
            // key.
            LaunchedEffect(
                params.id,
                resolvedImageUri,
                readRetryCount(analysisRetryCount),
                ReplyEffectBlock(
                    previewSnapshot = previewSnapshot,
                    resolvedImageUri = resolvedImageUri,
                    params = params,
                    activity = activity,
                    scope = scope,
                    preferences = preferences,
                    context = context,
                    verificationOptions = verificationOptions,
                    analysisError = analysisError,
                    screenState = screenState,
                    analysisLoading = analysisLoading,
                    analysisProgress = analysisProgress,
                    ocrText = ocrText,
                    selectedRelation = selectedRelation,
                    relationConfirmed = relationConfirmed
                )
            )

            // Reading the holder here subscribes this composition to it, so any write to
            // screenState swaps the visible screen on the next recomposition.
            when (readScreenState(screenState)) {
                PanelScreenState.SCREENSHOT_ANALYZING -> {
                    // Shows the fixed Chinese progress text when the analysis progress holder is
                    // null.
                    Column { ScreenshotAnalyzingContent(
                        error = readAnalysisError(analysisError),
                        loadingText = readProgress(analysisProgress) ?: "正在解析聊天截图...",
                        onRetry = remember(analysisError, screenState, analysisRetryCount) {
                            {
                                // Clearing the error first makes the analyzing screen show
                                // progress instead of the error while the relaunched effect runs.
                                writeAnalysisError(analysisError, null)
                                // Forces the analyzing screen even if the state holder had been
                                // moved elsewhere before the retry.
                                writeScreenState(screenState, PanelScreenState.SCREENSHOT_ANALYZING)
                                // Incrementing the counter is the actual trigger, because it
                                // changes a LaunchedEffect key.
                                writeRetryCount(analysisRetryCount, readRetryCount(analysisRetryCount) + 1)
                            }
                        },
                        onCancel = remember(activity) { { activity.finishAndRemoveTask() } },
                        onNavigateToLogin = remember(activity) {
                            {
                                // The login screen is opened first, and the panel's task is then
                                // removed so the panel does not remain behind it.
                                activity.startActivity(buildLoginIntent(activity))
                                activity.finishAndRemoveTask()
                            }
                        },
                        onNavigateToActivation = remember(activity) {
                            {
                                // Same order as login: open the membership screen, then remove
                                // this task.
                                activity.startActivity(buildMembershipUpsellIntent(activity))
                                activity.finishAndRemoveTask()
                            }
                        }
                    ) }
                }

                PanelScreenState.OCR_VERIFICATION -> {
                    // The OCR text and the option list are edited in place, so the values the user
                    // sees here are the same holders that the submit block later reads.
                    OcrVerificationScreen(
                        ocrText = readOcrText(ocrText),
                        onOcrTextChange = remember(ocrText) {
                            { value -> writeOcrText(ocrText, value) }
                        },
                        options = verificationOptions,
                        onOptionsChange = remember(verificationOptions) {
                            { items ->
                                verificationOptions.clear()
                                // The list is cleared and refilled instead of replaced, so the
                                // SnapshotStateList instance held by the effect block and the
                                // submit lambda stays the same object.
                                verificationOptions.addAll(items)
                            }
                        },
                        onSubmit = remember(
                            scope,
                            preferences,
                            context,
                            verificationOptions,
                            ocrText,
                            relationConfirmed,
                            activity,
                            selectedRelation,
                            screenState
                        ) {
                            { scene, relation ->
                                submitReply(
                                    scope = scope,
                                    preferences = preferences,
                                    context = context,
                                    list = verificationOptions,
                                    activity = activity,
                                    ocrText = ocrText,
                                    confirmed = relationConfirmed,
                                    selectedRelation = selectedRelation,
                                    screenState = screenState,
                                    scene = scene,
                                    relation = relation
                                )
                            }
                        },
                        onClose = remember(activity) { { activity.finishAndRemoveTask() } }
                    )
                }

                // Initial screen; most of its content comes from the preview snapshot and falls
                // back to params when no snapshot was stored.
                PanelScreenState.STREAMING_REPLIES -> {
                    StreamingReplyPanel(
                        chatMessages = params.chatMessages,
                        contactName = if (readOcrText(ocrText).isNotBlank()) {
                            readOcrText(ocrText)
                        } else {
                            previewSnapshot?.contactName ?: params.contactName
                        },
                        conversationSummary = if (readSummary(selectedRelation).isNotBlank()) {
                            readSummary(selectedRelation)
                        } else {
                            previewSnapshot?.conversationSummary ?: previewSnapshot?.analysis?.conversationSummary.orEmpty()
                        },
                        askRelation = params.askRelation,
                        generationId = params.id,
                        resolvedImageUri = resolvedImageUri,
                        backgroundImageUri = if (params.showImageBackground) resolvedImageUri else null,
                        saveToHistory = imageContext?.saveToHistory == true,
                        analysisResult = previewSnapshot?.analysis,
                        options = previewSnapshot?.options ?: emptyList(),
                        selectedOptionIndex = previewSnapshot?.selectedOptionIndex,
                        verificationConfirmed = readConfirmed(relationConfirmed),
                        generator = activity.replyGenerator,
                        analysisProgress = readProgress(analysisProgress),
                        analysisLoading = readLoading(analysisLoading),
                        analysisError = readAnalysisError(analysisError),
                        onRetryAnalysis = remember(analysisError, analysisRetryCount) {
                            {
                                // Unlike the analyzing retry, this keeps the streaming screen and
                                // only clears the error and bumps the effect key.
                                writeAnalysisError(analysisError, null)
                                writeRetryCount(analysisRetryCount, readRetryCount(analysisRetryCount) + 1)
                            }
                        },
                        onClose = remember(params, activity) {
                            {
                                // The stored preview for this id is consumed before the task is
                                // removed; the login and upgrade paths finish without this call.
                                ReplyPreviewStore.consume(params.id)
                                activity.finishAndRemoveTask()
                            }
                        },
                        onUpgradeRequested = remember(activity) {
                            {
                                activity.startActivity(buildMembershipUpsellIntent(activity))
                                activity.finishAndRemoveTask()
                            }
                        },
                        onLoginRequested = remember(activity) {
                            {
                                activity.startActivity(buildLoginIntent(activity))
                                activity.finishAndRemoveTask()
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Launched on the scope from rememberCoroutineScope, so the submit job is cancelled when this
     * id's key block leaves composition. The same scope is also handed to the block for any
     * further launches.
     */
    private fun submitReply(
        scope: CoroutineScope,
        preferences: AppPreferences,
        context: Context,
        list: SnapshotStateList<OptionModel>,
        activity: ReplyPanelActivity,
        ocrText: MutableState<String>,
        confirmed: MutableState<Boolean>,
        selectedRelation: MutableState<String>,
        screenState: MutableState<PanelScreenState>,
        scene: String,
        relation: String
    ) {
        scope.launch(
            block = ReplySubmitBlock(
                preferences = preferences,
                context = context,
                verificationOptions = list,
                scene = scene,
                relation = relation,
                activity = activity,
                scope = scope,
                ocrText = ocrText,
                relationConfirmed = confirmed,
                selectedRelation = selectedRelation,
                screenState = screenState
            )
        )
    }

    /**
     * The helpers below only read or write .value. A read made during composition is still tracked
     * by the snapshot system, so callers recompose on change.
     */
    private fun readScreenState(state: MutableState<PanelScreenState>): PanelScreenState = state.value

    private fun writeScreenState(
        state: MutableState<PanelScreenState>,
        newState: PanelScreenState
    ) {
        state.value = newState
    }

    private fun readOcrText(state: MutableState<String>): String = state.value

    private fun writeOcrText(
        state: MutableState<String>,
        text: String
    ) {
        state.value = text
    }

    private fun readSummary(state: MutableState<String>): String = state.value

    private fun readConfirmed(state: MutableState<Boolean>): Boolean = state.value

    private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

    private fun readAnalysisError(state: MutableState<String?>): String? = state.value

    private fun writeAnalysisError(
        state: MutableState<String?>,
        value: String?
    ) {
        state.value = value
    }

    private fun readProgress(state: MutableState<String?>): String? = state.value

    /**
     * Read both as an effect key and inside the retry lambdas, where it supplies the base for the
     * +1 increment.
     */
    private fun readRetryCount(state: MutableState<Int>): Int = state.value

    /**
     * Overwrites the count instead of adding to it, so callers must pass the already incremented
     * value.
     */
    private fun writeRetryCount(
        state: MutableState<Int>,
        count: Int
    ) {
        state.value = count
    }
}
