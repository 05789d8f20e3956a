/*
 * Turns a stream of ReplyEvent values into updates of Compose state that the UI shares: the option
 * list, analysis, session id, contact name and summary, error title/message/type, and the license
 * key dialog flags. As a FlowCollector, each event passes through emit in arrival order. Start
 * sets up null placeholder options, Data fills them in, and DoneModel, ErrorModel and Completion
 * drop any placeholders left over. Completion may also save the reply to history, and Error maps a
 * failure to a title, a message and an error type string. Scrolling, appending, saving and license
 * clearing are launched as coroutines instead of being awaited inside emit, so they can still
 * change the same option list after emit returns.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * 回复事件收集器 - 处理模型返回的各种事件
 *
 * 负责处理：
 * 1. ReplyEvent.Start: 开始生成时的初始化
 * 2. ReplyEvent.Completion: 生成完成，保存到历史记录
 * 3. ReplyEvent.Data: 处理各种类型的模型数据
 * 4. ReplyEvent.Error: 错误处理
 * 5. ReplyEvent.Retry: 重试提示
 */
class ReplyEventCollector(
    private val options: SnapshotStateList<OptionModel?>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val historyRequestId: Long,
    private val saveToHistory: Boolean,
    private val historyImageUri: String?,
    private val generationErrorState: androidx.compose.runtime.MutableState<String?>,
    private val generationErrorTitleState: androidx.compose.runtime.MutableState<String?>,
    private val errorTypeState: androidx.compose.runtime.MutableState<String?>,
    private val isNotChatPageState: androidx.compose.runtime.MutableState<Boolean>,
    private val analysisState: androidx.compose.runtime.MutableState<AnalysisModel?>,
    private val sessionIdState: androidx.compose.runtime.MutableState<String?>,
    private val userInputState: androidx.compose.runtime.MutableState<String>,
    private val listState: LazyListState,
    private val showLicenseKeyDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val licenseKeyDialogMessageState: androidx.compose.runtime.MutableState<String?>,
    private val hasSavedHistoryState: androidx.compose.runtime.MutableState<Boolean>,
    private val conversationSummary: String,
    private val contactName: String,
    private val appPreferences: AppPreferences,
    private val currentConversationSummaryState: androidx.compose.runtime.MutableState<String>,
    private val currentContactNameState: androidx.compose.runtime.MutableState<String>,
    private val selectedOptionIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val shouldUseMemory: Boolean,
    private val replyGenerator: ReplyGenerator
) : FlowCollector<ReplyEvent> {

    // Each branch writes only the states its event concerns. Both error paths test the error
    // classes in a fixed order (unauthorized, dismissable, 402, then license key for API errors
    // only) and return at the first match, so a later class is never applied.
    override suspend fun emit(event: ReplyEvent) {
        when (event) {
            is ReplyEvent.Start -> {
                // Errors left from an earlier generation are cleared so they do not stay on screen
                // during the new one.
                generationErrorState.value = null
                generationErrorTitleState.value = null
                errorTypeState.value = null
                isNotChatPageState.value = false
                // Only a fresh generation, neither append nor preserve, wipes analysis, options,
                // session id and input. In the other two modes, existing options stay and new ones
                // are placed after them.
                if (!event.isAppend && !event.preserveExistingContent) {
                    analysisState.value = null
                    options.clear()
                    sessionIdState.value = null
                    // 生成前清空输入框
                    userInputState.value = ""
                }
                // 占位（null）选项的数量
                val null_count = options.count { it == null }
                // The null count sets how many placeholders are added. With 0 nulls on a retry, 3
                // are added. With 1 null, 3 - 1 = 2 are added, topping up to 3. With 3 or more,
                // nothing is added. With 0 nulls and no retry, the work goes to
                // ReplyOptionsAppendAction in a launched coroutine.
                if (null_count == 0) {
                    if (!event.isRetry) {
                        coroutineScope.launch {
                            ReplyOptionsAppendAction(options, event, listState)(this)
                        }
                    } else {
                        repeat(3) {
                            options.add(null)
                        }

                        // Scrolling to the new placeholders happens only in append mode. A fresh
                        // generation leaves the list position alone.
                        if (event.isAppend && options.isNotEmpty()) {
                            coroutineScope.launch {
                                scrollOptionsToLastA(listState, options)
                            }
                        }
                    }
                } else if (null_count < 3) {
                    repeat(3 - null_count) {
                        options.add(null)
                    }
                    if (event.isAppend && options.isNotEmpty()) {
                        coroutineScope.launch {
                            scrollOptionsToLastB(listState, options)
                        }
                    }
                }
                // A new generation hides any license key dialog still open from a previous
                // failure.
                showLicenseKeyDialogState.value = false
                licenseKeyDialogMessageState.value = null
            }

            is ReplyEvent.Retry -> {
                // A retry notice only shows a short toast and leaves all state unchanged.
                android.widget.Toast.makeText(context, event.message, android.widget.Toast.LENGTH_SHORT).show()
            }

            is ReplyEvent.Completion -> {
                // After a page is detected as not a chat, options are dropped, so optionList ends
                // up empty and the save below is skipped.
                if (isNotChatPageState.value) {
                    options.clear()
                }
                options.removeAll { it == null }
                val optionList = options.filterNotNull()
                val analysis = analysisState.value
                // Either flag can turn on saving. The image uri passed to the constructor takes
                // priority over the one in the pending context.
                val pendingContext = ImageReplyContextStore.peek(historyRequestId)
                val effectiveShouldSaveToHistory = saveToHistory || (pendingContext?.saveToHistory == true)
                val effectiveHistoryImageUri = historyImageUri ?: pendingContext?.imageUri
                // Saving needs an image uri, an analysis and at least one real option. Once
                // hasSavedHistoryState is true, later completions save again even when neither
                // save flag is set.
                if ((effectiveShouldSaveToHistory || hasSavedHistoryState.value) && effectiveHistoryImageUri != null && analysis != null && optionList.isNotEmpty()) {
                    // isFirstSave is read before the flag is set, so it is true only for the first
                    // save of this collector's state.
                    val isFirstSave = !hasSavedHistoryState.value
                    hasSavedHistoryState.value = true
                    coroutineScope.launch {
                        saveStreamingReply(
                            context, effectiveHistoryImageUri, analysis, conversationSummary, optionList, contactName,
                            appPreferences, historyRequestId, isFirstSave, currentConversationSummaryState,
                            currentContactNameState, selectedOptionIndexState, shouldUseMemory
                        )
                    }
                }
            }

            is ReplyEvent.Data -> {
                when (val it = event.model) {
                    is AnalysisModel -> {
                        analysisState.value = it
                        // Blank names and these two literal names are skipped, so they never
                        // overwrite a contact name that is already known.
                        if (it.contactName.isNotBlank() && it.contactName != "未知" && it.contactName != "对方") {
                            currentContactNameState.value = it.contactName
                        }
                        if (it.conversationSummary.isNotBlank()) {
                            currentConversationSummaryState.value = it.conversationSummary
                        }
                    }

                    is OptionModel -> {
                        // Options fill placeholders from the front. When none are left, for
                        // example a fourth option after three placeholders, the option is
                        // appended.
                        val index = options.indexOfFirst { opt -> opt == null }
                        if (index != -1) {
                            options[index] = it
                        } else {
                            options.add(it)
                        }
                    }

                    is MetaModel -> sessionIdState.value = it.id
                    is DetectModel -> {
                        // A non-chat page sets a flag that Completion checks again, and it drops
                        // options at once so nothing is shown.
                        if (!it.isChatPage) {
                            isNotChatPageState.value = true
                            options.clear()
                        }
                    }

                    is ConversationModel -> {
                        if (it.contactName.isNotBlank() && it.contactName != "未知" && it.contactName != "对方") {
                            currentContactNameState.value = it.contactName
                        }
                        if (it.conversationSummary.isNotBlank()) {
                            currentConversationSummaryState.value = it.conversationSummary
                        }
                    }

                    is DoneModel -> {
                        // Unfilled placeholders are removed. For example, with 3 placeholders and
                        // 2 options, 1 null is dropped.
                        options.removeAll { opt -> opt == null }
                    }

                    is ErrorModel -> {
                        // Placeholders are removed before error handling so an error never leaves
                        // empty option slots behind.
                        options.removeAll { opt -> opt == null }

                        // The title comes from the parsed server details, or else the default for
                        // the status code, and it may stay null. The message falls back from the
                        // details to the status default to the raw model message.
                        val details = extractServerErrorDetails(it.message)
                        val serverTitle = details.title?.takeIf { t -> t.isNotBlank() }
                            ?: getDefaultTitleForStatus(it.code)
                        val serverMessage = details.message?.takeIf { m -> m.isNotBlank() }
                            ?: getDefaultMessageForStatus(it.code) ?: it.message

                        if (isUnauthorizedError(it.code, it.message)) {
                            generationErrorTitleState.value = serverTitle ?: "未授权访问"
                            // Inside takeIf, `it` shadows the model and refers to serverMessage. A
                            // blank message is replaced by the fixed text.
                            generationErrorState.value = serverMessage.takeIf { it.isNotBlank() } ?: "登录态已失效或缺少凭证，请重新登录"
                            errorTypeState.value = "unauthorized"
                            return
                        }

                        if (isDismissableError(it.code, it.message)) {
                            generationErrorTitleState.value = serverTitle ?: "服务暂时不可用"
                            generationErrorState.value = serverMessage.takeIf { it.isNotBlank() } ?: "服务器繁忙，请稍后再试"
                            errorTypeState.value = "dismissable"
                            return
                        }

                        // Status 402 is checked only after the unauthorized and dismissable tests,
                        // so a 402 that matches either of those is classed there instead.
                        if (it.code == 402) {
                            generationErrorTitleState.value = serverTitle ?: "免费额度已用尽"
                            generationErrorState.value = serverMessage.takeIf { it.isNotBlank() } ?: "解锁更多生成次数"
                            errorTypeState.value = "quota"
                            return
                        }

                        // Any other model error keeps the server or default text unchanged and is
                        // typed "ai". The title may be null here.
                        generationErrorTitleState.value = serverTitle
                        generationErrorState.value = serverMessage
                        errorTypeState.value = "ai"
                    }
                }
            }

            is ReplyEvent.Error -> {
                val ex = event.error
                // API exceptions are classified from their status code and response body. Other
                // exceptions have only their message to go on.
                if (ex is ModelApiClient.ApiException) {
                    val details = extractServerErrorDetails(ex.body)
                    // serverMessage feeds the classification checks and the license dialog text.
                    // displayMessage below is what the error states show.
                    val serverMessage = details.message ?: details.title ?: extractServerErrorMessage(ex.body)
                    val displayTitle = details.title?.takeIf { t -> t.isNotBlank() }
                        ?: getDefaultTitleForStatus(ex.code)
                    val displayMessage = details.message?.takeIf { m -> m.isNotBlank() }
                        ?: getDefaultMessageForStatus(ex.code) ?: serverMessage ?: ex.message ?: "未知错误"

                    if (isUnauthorizedError(ex.code, serverMessage, ex.body)) {
                        generationErrorTitleState.value = displayTitle ?: "未授权访问"
                        generationErrorState.value = displayMessage.takeIf { it.isNotBlank() } ?: "登录态已失效或缺少凭证，请重新登录"
                        errorTypeState.value = "unauthorized"
                        return
                    }

                    if (isDismissableError(ex.code, serverMessage, ex.body)) {
                        generationErrorTitleState.value = displayTitle ?: "服务暂时不可用"
                        generationErrorState.value = displayMessage.takeIf { it.isNotBlank() } ?: "服务器繁忙，请稍后再试"
                        errorTypeState.value = "dismissable"
                        return
                    }

                    if (ex.code == 402) {
                        generationErrorTitleState.value = displayTitle ?: "免费额度已用尽"
                        generationErrorState.value = displayMessage.takeIf { it.isNotBlank() } ?: "解锁更多生成次数"
                        errorTypeState.value = "quota"
                        return
                    }

                    // A license key error clears the key in a new Main-dispatcher scope, not in
                    // coroutineScope, so the clearing does not depend on that scope's lifetime. It
                    // shows the dialog instead of setting the error states.
                    if (isLicenseKeyRelatedError(ex.code, serverMessage ?: ex.body)) {
                        CoroutineScope(Dispatchers.Main).launch {
                            ClearLicenseKeyAction(replyGenerator)(this)
                        }
                        val licenseErrorMessage = serverMessage?.takeIf { it.isNotBlank() }
                            ?: "当前激活码异常，已自动移除，请重新激活后再试。"
                        licenseKeyDialogMessageState.value = licenseErrorMessage
                        showLicenseKeyDialogState.value = true
                        return
                    }

                    // An unclassified API error shows the display texts and is typed "api".
                    generationErrorTitleState.value = displayTitle
                    generationErrorState.value = displayMessage
                    errorTypeState.value = "api"
                } else {
                    // With no status code available, the checks are passed null for the code and
                    // rely on the exception message alone.
                    if (isUnauthorizedError(null, ex.message)) {
                        val details = extractServerErrorDetails(ex.message)
                        generationErrorTitleState.value = details.title ?: "未授权访问"
                        generationErrorState.value = details.message ?: "登录态已失效或缺少凭证，请重新登录"
                        errorTypeState.value = "unauthorized"
                        return
                    }

                    if (isDismissableError(null, ex.message)) {
                        val details = extractServerErrorDetails(ex.message)
                        generationErrorTitleState.value = details.title ?: "服务暂时不可用"
                        generationErrorState.value = details.message ?: "服务器繁忙，请稍后再试"
                        errorTypeState.value = "dismissable"
                        return
                    }

                    // Quota is detected by the substring "402" anywhere in the message, since
                    // there is no status code to compare.
                    if (ex.message?.contains("402") == true) {
                        val details = extractServerErrorDetails(ex.message)
                        generationErrorTitleState.value = details.title?.takeIf { it.isNotBlank() } ?: "免费额度已用尽"
                        generationErrorState.value = details.message?.takeIf { it.isNotBlank() } ?: "解锁更多生成次数"
                        errorTypeState.value = "quota"
                    } else {
                        // Every remaining non-API failure is typed "network". The message falls
                        // back from the parsed details to the raw exception message to the fixed
                        // text.
                        val details = extractServerErrorDetails(ex.message)
                        generationErrorTitleState.value = details.title
                        generationErrorState.value = details.message ?: ex.message ?: "网络异常或请求超时"
                        errorTypeState.value = "network"
                    }
                }
            }
        }
    }
}
