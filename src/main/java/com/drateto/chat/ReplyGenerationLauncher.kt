/*
 * Starts reply generation for the reply panel. Without a history screenshot it generates from the
 * given chat messages. With one, it encodes the image, then either starts a direct session
 * generation or, for a valid VIP with AI memory enabled, streams a vision analysis of the
 * screenshot before starting memory-based generation. Replies go through ReplyRepository, while
 * progress, parsed results and errors are written into the passed state holders.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun launchReplyGeneration(
    replyPreview: ReplyPreviewStore.Preview?,
    historyImageUri: String?,
    params: ReplyPanelActivity.GenerationParams,
    activity: ReplyPanelActivity,
    coroutineScope: CoroutineScope,
    appPreferences: AppPreferences,
    context: Context,
    parsedMessages: SnapshotStateList<WeChatMessage>,
    screenshotAnalysisError: MutableState<String?>,
    panelScreenState: MutableState<PanelScreenState>,
    isAnalyzingScreenshot: MutableState<Boolean>,
    analyzingLoadingText: MutableState<String?>,
    parsedContactName: MutableState<String>,
    parsedConversationSummary: MutableState<String>,
    parsedShouldUseMemory: MutableState<Boolean>
) {
    // Returns when a preview is supplied, before the repository or any state holder is touched.
    if (replyPreview != null) return

    if (historyImageUri == null) {
        ReplyRepository.clear(true)
        ReplyRepository.startGeneration(
            params.chatMessages,
            params.contactName,
            activity.replyGenerator,
            coroutineScope
        )
        return
    }

    // Clearing happens before encoding, so if encoding fails the repository is still left empty.
    ReplyRepository.clear(true)

    // Encode screenshot
    val base64Image = try {
        withContext(Dispatchers.IO) {
            encodeHistoryImageBase64(context, historyImageUri)
        }
    } catch (e: Exception) {
        Log.e("ReplyPanelActivity", "Failed to encode image to base64", e)
        // An encoding failure only sets the error text; panel state and the analyzing flag stay
        // unchanged.
        screenshotAnalysisError.value = "图片读取失败: ${e.message}"
        return
    }

    // VIP Check
    val isManualVip = appPreferences.isVip.first()
    // The expiry is compared against epoch milliseconds, so an expiry one second in the past is
    // invalid unless the manual flag is set.
    val isVipValid = isManualVip || (appPreferences.vipExpireTime.first() > System.currentTimeMillis())
    val aiMemoryEnabled = appPreferences.aiMemoryEnabled.first()

    // Either a non-valid VIP or disabled AI memory sends the screenshot straight to the direct
    // session, with no parsing step.
    if (!isVipValid || !aiMemoryEnabled) {
        // ========== Branch 1: Direct Session Generation ==========
        Log.d("ReplyPanelActivity", "[DIRECT-SESSION] Branch 1 direct session triggered (isVip=$isVipValid, memoryEnabled=$aiMemoryEnabled)")
        // Scene and stage come from the caller's contact name here, whereas the memory branch uses
        // the name recognized from the screenshot.
        val effectiveSceneStage = appPreferences.getEffectiveSceneAndStage(params.contactName)
        val scene = effectiveSceneStage.scene
        val stage = effectiveSceneStage.stage
        panelScreenState.value = PanelScreenState.STREAMING_REPLIES
        ReplyRepository.startDirectSessionGeneration(
            context, base64Image, scene, stage,
            activity.replyGenerator, coroutineScope
        )
    } else {
        // ========== Branch 2: V2 Memory Generation ==========
        isAnalyzingScreenshot.value = true
        screenshotAnalysisError.value = null
        panelScreenState.value = PanelScreenState.STREAMING_REPLIES
        analyzingLoadingText.value = "正在解析聊天截图..."
        try {
            // Cleared by the collector when the streamed result should not be used
            var shouldContinue = true
            var latestResult: ModelApiClient.ScreenshotAnalysisResult? = null
            // Every Conversation event replaces latestResult, and only the first one changes the
            // loading text. shouldContinue reflects just the last event, so an empty final message
            // list ends the function quietly without an error.
            activity.replyGenerator.generateVisionUnderstandingStream(base64Image)
                .filterIsInstance<VisionUnderstandingEvent.Conversation>().map { it.result }.collect { result ->
                if (latestResult == null) {
                    analyzingLoadingText.value = "图片解析完成，开始生成回复"
                }
                latestResult = result
                shouldContinue = result.messages.isNotEmpty()
            }
            if (!shouldContinue) return
            // A stream that emits no Conversation event reaches this throw, and the catch below
            // turns it into a user-facing error.
            val analysisResult = latestResult
                ?: throw Exception("未获取到有效的对话识别结果")
            parsedContactName.value = analysisResult.contactName
            parsedConversationSummary.value = analysisResult.conversationSummary
            parsedShouldUseMemory.value = analysisResult.shouldUseMemory
            // The shared list is refilled in place rather than replaced, so holders of this list
            // see the parsed messages.
            parsedMessages.clear()
            parsedMessages.addAll(analysisResult.messages)
            panelScreenState.value = PanelScreenState.STREAMING_REPLIES

            val effectiveSceneStage = appPreferences.getEffectiveSceneAndStage(analysisResult.contactName)
            val scene = effectiveSceneStage.scene
            val stage = effectiveSceneStage.stage
            ReplyRepository.startV2Generation(
                context, parsedMessages, analysisResult.contactName,
                scene, stage, analysisResult.shouldUseMemory,
                activity.replyGenerator, coroutineScope,
                analysisResult.conversationSummary
            )
        } catch (e: Exception) {
            Log.e("ReplyPanelActivity", "Screenshot analysis failed", e)
            val statusCode = (e as? ModelApiClient.ApiException)?.code
            val responseBody = (e as? ModelApiClient.ApiException)?.body
            // The message comes first from the response body or exception text, then from the
            // status-code default. The fallback text differs only for unauthorized errors.
            val serverMessage = extractServerErrorDetails(responseBody ?: e.message).message
            val errorMessage = serverMessage?.takeIf { it.isNotBlank() } ?: getDefaultMessageForStatus(statusCode)
            screenshotAnalysisError.value = if (isUnauthorizedError(statusCode, e.message, responseBody)) {
                errorMessage ?: "未登录，请登录后使用"
            } else {
                errorMessage ?: "分析截图失败: ${e.message}"
            }
        } finally {
            // This also runs on the silent return above, so the analyzing flag is always reset.
            isAnalyzingScreenshot.value = false
        }
    }
}
