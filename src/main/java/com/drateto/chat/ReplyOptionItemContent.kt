/*
 * Renders one row of the reply suggestion list by index into a shared snapshot list, where null
 * marks a reply not yet generated. A filled row shows an OptionCard; tapping it copies the reply,
 * records its use through ReplyRepository, stores the copied key in shared state and, on success,
 * dismisses the panel. A null row shows a loading card. The first null row shows an ErrorCard
 * instead once analysis exists and an error is set. The error button clears the three error states
 * and then routes by error type to login, activation, dismissal or a new generation. All of this
 * state lives in caller-owned Compose states.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ReplyOptionItemContent
 *
 * 应答建议列表中单个 Item 的内容：已生成的选项渲染为可点击复制的 OptionCard，
 * 占位项按生成状态渲染为加载卡或错误卡。
 */
internal class ReplyOptionItemContent(
    private val options: SnapshotStateList<OptionModel?>,
    private val triggerLightHaptic: () -> Unit,
    private val selectedOptionIndexState: MutableState<Int?>,
    private val omitPeriodState: State<Boolean>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val historyRequestId: Long,
    private val performDismissAnimation: () -> Unit,
    private val cardContentHorizontalPadding: Dp,
    private val onNavigateToLogin: () -> Unit,
    private val onNavigateToActivation: () -> Unit,
    private val historyImageUri: String?,
    private val onRetryScreenshot: () -> Unit,
    private val replyGenerator: ReplyGenerator,
    private val chatMessages: String,
    private val contactName: String,
    private val analysisState: MutableState<AnalysisModel?>,
    private val copiedOptionKeyState: MutableState<String?>,
    private val generationErrorState: MutableState<String?>,
    private val errorTypeState: MutableState<String?>,
    private val generationErrorTitleState: MutableState<String?>,
) {

    /**
     * Reads options, analysisState, copiedOptionKeyState and the error states during composition,
     * so a change to any of them recomposes the row.
     */
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val option = options[index]
        // Only the first null entry can rotate or show an error. For example, [A, null, null]
        // gives 1, so index 1 rotates once analysisState is set and index 2 stays a still loading
        // card. With no nulls this is -1.
        val firstPendingIndex = options.indexOfFirst { it == null }
        // 仅首个占位项且 analysis 已返回时，占位卡才旋转
        val isPlaceholderRotating = index == firstPendingIndex && analysisState.value != null

        if (option != null) {
            val omitPeriodEnabled by omitPeriodState
            // With omit-period on, one trailing "。" is dropped for display only: "好的。" shows as
            // "好的", while "好的。。" keeps one.
            val displayReply = if (omitPeriodEnabled && option.reply.endsWith("。")) {
                option.reply.dropLast(1)
            } else {
                option.reply
            }
            // Only the third option, at index 2, is flagged as signal, and only when analysis
            // reports signal true.
            val isSignalOption = index == 2 && analysisState.value?.signal == true
            // The key uses the untrimmed reply, so toggling omit-period does not change it or
            // break the copied match.
            val optionKey = "${index}:${option.label}:${option.reply}"
            OptionCard(
                option = option.copy(reply = displayReply),
                isSignal = isSignalOption,
                isCopied = copiedOptionKeyState.value == optionKey,
                optionKey = optionKey,
                horizontalPadding = cardContentHorizontalPadding,
                onClick = {
                    if (copiedOptionKeyState.value == null) {
                        // Runs only while no card holds the copied key. After one successful copy,
                        // taps on any card do nothing; after a failed copy the key stays null and
                        // another tap is allowed.
                        triggerLightHaptic()
                        selectedOptionIndexState.value = index
                        // Reads omitPeriodState.value at tap time rather than the composed value,
                        // so the copied text follows the current setting.
                        val replyToCopy = if (omitPeriodState.value && option.reply.endsWith("。")) {
                            option.reply.dropLast(1)
                        } else {
                            option.reply
                        }
                        val copied = copyTextToClipboard(context = context, text = replyToCopy)
                        coroutineScope.launch {
                            // Option ids sent to the repository are 1-based, so index 0 records as
                            // 1. Recording is launched whether or not the copy succeeded.
                            val optionId = index + 1
                            ReplyRepository.recordOptionUse(appPreferences, historyRequestId, optionId)
                        }
                        if (copied) {
                            copiedOptionKeyState.value = optionKey
                        } else {
                            // On failure only a toast appears and the panel stays open for a
                            // retry.
                            Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show()
                        }
                        coroutineScope.launch {
                            // 复制成功后关闭面板
                            if (copied) {
                                // Launched after the copied key is set, and only after a
                                // successful copy.
                                performDismissAnimation()
                            }
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height(12.dp))
        } else {
            // 占位项：无错 → 加载卡；有错且为旋转中的占位项 → 错误卡
            val genError = generationErrorState.value
            // Rows that are not the rotating one render nothing when an error is set, because the
            // error check falls through both branches.
            if (isPlaceholderRotating && genError != null && analysisState.value != null) {
                // 标题与按钮文案按错误类型区分
                val errorType = errorTypeState.value
                // 错误标题按类型展示；非空的自定义标题优先
                val defaultErrorTitle = when (errorType) {
                    "quota" -> "免费额度已用尽"
                    "unauthorized" -> "未授权访问"
                    "dismissable" -> "服务暂时不可用"
                    else -> "生成失败"
                }
                // A blank custom title falls back by type: a title of "  " with type quota shows
                // "免费额度已用尽".
                val displayErrorTitle = generationErrorTitleState.value
                    ?.takeIf { it.isNotBlank() } ?: defaultErrorTitle
                val retryText = when (errorType) {
                    "quota" -> "解锁会员"
                    "unauthorized" -> "去登录"
                    "dismissable" -> "好的"
                    else -> "再试一次"
                }
                // The retry handler clears all three error states before routing. On recomposition
                // this row then becomes a loading card again, even when the action navigates away
                // or dismisses.
                ErrorCard(
                    title = displayErrorTitle,
                    message = generationErrorState.value ?: "未知错误",
                    retryText = retryText,
                    onRetry = {
                        // 抓取当前错误类型后清空错误状态，再按类型处理
                        val currentErrorType = errorTypeState.value
                        generationErrorState.value = null
                        generationErrorTitleState.value = null
                        errorTypeState.value = null
                        when (currentErrorType) {
                            "unauthorized" -> onNavigateToLogin()
                            "quota" -> onNavigateToActivation()
                            "dismissable" -> performDismissAnimation()
                            else -> {
                                // For any other error type, retry takes a new screenshot when a
                                // history image URI exists. Otherwise it repeats the last request
                                // if one is stored, and failing that it starts fresh from
                                // chatMessages and contactName.
                                val imageUri = historyImageUri
                                if (imageUri != null) {
                                    // 有截图时重新截屏
                                    onRetryScreenshot()
                                } else if (ReplyRepository.hasLastRequest()) {
                                    ReplyRepository.regenerate(replyGenerator, coroutineScope, context)
                                } else {
                                    ReplyRepository.startGeneration(
                                        chatMessages = chatMessages,
                                        contactName = contactName,
                                        replyGenerator = replyGenerator,
                                        scope = coroutineScope,
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.heightIn(min = 72.dp),
                )
                // Every rendered row adds the same 12dp gap below it, so cards, loaders and error
                // cards are spaced alike.
                Spacer(modifier = Modifier.height(12.dp))
            } else if (genError == null) {
                // 无错 → 加载卡，仅首个占位项且 analysis 已返回时旋转
                OptionLoadingCard(isRotating = isPlaceholderRotating)
                Spacer(modifier = Modifier.height(12.dp))
            }
            // 有错误但不满足错误卡条件时不渲染任何东西
        }
    }
}
