package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object ReplyRepository {
    /**
     * replay = 1 lets a late subscriber still receive the latest event; the extra buffer lets emit
     * return without waiting for slow collectors until 64 events are queued.
     */
    val responseFlow = MutableSharedFlow<ReplyEvent>(replay = 1, extraBufferCapacity = 64)
    val freeRemainingFlow = MutableStateFlow<String?>(null)

    fun startV2Generation(
        context: Context,
        messages: List<WeChatMessage>,
        contactName: String,
        scene: String,
        stage: String,
        conversationSummary: String,
        retryCount: Int,
        scope: CoroutineScope,
        replyGenerator: ReplyGenerator,
        shouldUpdateMemory: Boolean,
        preserveExistingContent: Boolean = false
    ) {
        scope.launch {
            // Every retry keeps the content already shown, even though the retry call does not
            // pass preserveExistingContent.
            val preserveExisting = preserveExistingContent || retryCount > 0
            responseFlow.emit(ReplyEvent.Start(false, retryCount > 0, preserveExisting))
            // A Data event is only sent when there is a name or summary to show.
            if (contactName.isNotBlank() || conversationSummary.isNotBlank()) {
                responseFlow.emit(ReplyEvent.Data(ConversationModel(contactName, conversationSummary)))
            }

            var isStreamReceived = false
            var isError = false

            // Finishes the generation if the stream never delivers anything
            val timeoutJob = scope.launch {
                // After 120 s with no stream event, Completion is emitted so the UI is not left
                // waiting. The first collected event or a stream error cancels this job.
                delay(120_000L)
                if (!isStreamReceived) responseFlow.emit(ReplyEvent.Completion)
            }
            try {
                MemoryService.syncMemoryTasksIfNeeded(context, ModelApiClient(), replyGenerator.appPreferences)

                val reader = DatabaseHelper.getInstance(context)
                val isoTimestamp = reader.getIso8601Timestamp()

                // 1. Load Contact Profile from reader
                val contactRaw = reader.getContactByName(contactName)
                // An unknown contact gets an id like "u_<epoch ms>_<1000..9999>". It is only saved
                // when memory updates are enabled; otherwise it lives for this call only.
                val contactId = contactRaw?.contactId ?: "u_${System.currentTimeMillis()}_${(1000..9999).random()}"
                var activeContact = contactRaw
                if (activeContact == null) {
                    activeContact = DbContact(
                        contactId = contactId,
                        name = contactName,
                        createdAt = isoTimestamp,
                        updatedAt = isoTimestamp
                    )
                    // Only persist the new contact when memory updates are enabled
                    if (shouldUpdateMemory) {
                        reader.saveContact(activeContact)
                    }
                }
                val memories = reader.getMemoriesForContact(contactId)
                val summary = reader.getSummaryForContact(contactId)

                // 2. Build History Text
                val historyText = java.lang.StringBuilder()
                // Only the roles "Me" and "Other" go into the history; other roles are dropped.
                messages.forEach { msg ->
                    if (msg.role == "Me") historyText.append("我: ${msg.content}\n")
                    else if (msg.role == "Other") historyText.append("对方: ${msg.content}\n")
                }
                val historyContent = historyText.toString()

                // 3. Construct User Profile
                val userGender = replyGenerator.appPreferences.userGender.first()
                val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                val profileSB = java.lang.StringBuilder()
                profileSB.append("【用户信息】当前用户的性别是${userGender}，目前系统的时间是$timeStr\n")
                profileSB.append("# 联系人基本档案与记忆\n")
                profileSB.append("【基本信息】对方姓名是${activeContact.name}")
                activeContact.nickname?.let { if (it.isNotBlank()) profileSB.append("，备注为$it") }
                activeContact.gender?.let { if (it.isNotBlank()) profileSB.append("，性别为$it") }
                activeContact.age?.let { if (it.isNotBlank()) profileSB.append("，年龄为${it}岁") }
                activeContact.birthday?.let { if (it.isNotBlank()) profileSB.append("，生日是$it") }
                activeContact.zodiac?.let { if (it.isNotBlank()) profileSB.append("，星座为$it") }
                activeContact.mbti?.let { if (it.isNotBlank()) profileSB.append("，MBTI是$it") }
                activeContact.occupation?.let { if (it.isNotBlank()) profileSB.append("，职业是$it") }
                activeContact.city?.let { if (it.isNotBlank()) profileSB.append("，居住在$it") }
                profileSB.append("。\n")

                // "未设置" is treated the same as a blank value, so the relationship section is
                // skipped when both fields are unset.
                val r = activeContact.relationship?.takeIf { it != "未设置" && it.isNotBlank() }
                val g = activeContact.socialGoal?.takeIf { it != "未设置" && it.isNotBlank() }
                if (r != null || g != null) {
                    profileSB.append("【关系状态】")
                    if (r != null) profileSB.append("当前关系：$r。")
                    if (g != null) profileSB.append("社交目标：$g。")
                    profileSB.append("\n")
                }
                if (memories.isNotEmpty()) {
                    profileSB.append("【长期记忆】\n")
                    memories.forEachIndexed { i, m ->
                        profileSB.append("${i+1}. ${m.content}\n")
                    }
                }
                summary?.let {
                    if (!it.summaryContent.isNullOrBlank())
                        profileSB.append("【近期动态】${it.summaryContent}\n")
                }
                profileSB.append("# 当前聊天记录\n")
                profileSB.append(historyContent)
                val currentContactContent = profileSB.toString()

                val localClientId = replyGenerator.appPreferences.deviceId

                // Memory extraction only runs when memory updates are enabled, the same rule that
                // guards saving a new contact.
                if (shouldUpdateMemory) {
                    replyGenerator.performBackgroundMemoryExtraction(context, contactName, messages)
                }

                val flow = replyGenerator.generateV2ReplyStream(
                    context,
                    localClientId,
                    currentContactContent,
                    scene,
                    stage,
                    contactName
                ) { serverRemaining ->
                    freeRemainingFlow.value = serverRemaining
                }

                // A stream error counts as a failure once per attempt. It cancels the timeout and
                // retries once, since only retryCount 0 retries.
                flow.catch {
                    if (!isError) {
                        isError = true
                        timeoutJob.cancel()
                        if (retryCount < 1) {
                            startV2Generation(
                                context, messages, contactName, scene, stage,
                                conversationSummary, retryCount + 1, scope,
                                replyGenerator, shouldUpdateMemory
                            )
                        }
                    }
                }.collect { event ->
                    isStreamReceived = true
                    timeoutJob.cancel()

                    // This marker value in firstReplyChar reports a server-side failure. The
                    // isError check makes sure at most one retry starts per attempt.
                    if (event.firstReplyChar == "V2_FAILED_FINAL" && !isError) {
                        isError = true
                        if (retryCount < 1) {
                            startV2Generation(
                                context, messages, contactName, scene, stage,
                                conversationSummary, retryCount + 1, scope,
                                replyGenerator, shouldUpdateMemory
                            )
                        }
                    }
                }

                // A failed attempt emits no Completion here; a retry, if one was started, emits
                // its own Start and events.
                if (!isError && isStreamReceived) {
                    responseFlow.emit(ReplyEvent.Completion)
                    // The contact is only marked digested after a successful stream, in a separate
                    // coroutine.
                    scope.launch { reader.markContactDigested(contactId) }
                }
            } catch (e: CancellationException) {
                // Cancelled generation ends quietly
            }
        }
    }
}
