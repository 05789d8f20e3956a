/*
 * Reads the current VIP, expiry, remaining-uses and AI-memory preferences, picks the V2 or the
 * plain reply generation path, then switches the panel to streaming. It holds the activity's
 * Compose state objects, so each call passes their values as they are at that moment.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ReplyPanelStartGeneration(
    private val appPreferences: AppPreferences,
    private val context: Context,
    private val parsedMessages: SnapshotStateList<WeChatMessage>,
    private val scene: String,
    private val stage: String,
    private val activity: ReplyPanelActivity,
    private val coroutineScope: CoroutineScope,
    private val parsedContactName: MutableState<String>,
    private val parsedShouldUseMemory: MutableState<Boolean>,
    private val parsedConversationSummary: MutableState<String>,
    private val panelScreenState: MutableState<PanelScreenState>
) {
    suspend fun invoke() {
        // first() suspends until each flow emits, then takes that single value.
        val isVip = appPreferences.isVip.first()
        val vipExpire = appPreferences.vipExpireTime.first()
        val remainingUses = appPreferences.remainingUses.first()
        val aiMemoryEnabled = appPreferences.aiMemoryEnabled.first()
        // 有会员或剩余次数且开启 AI 记忆时走 V2 生成，否则走普通生成
        if ((isVip || vipExpire > System.currentTimeMillis() || remainingUses > 0) && aiMemoryEnabled) {
            ReplyRepository.startV2Generation(context, parsedMessages, parsedContactName.value, scene, stage, parsedShouldUseMemory.value, activity.replyGenerator, coroutineScope, parsedConversationSummary.value)
        } else {
            // The plain path gets only the formatted text, contact name, generator and scope.
            ReplyRepository.startGeneration(ChatHistoryFormatter.format(parsedMessages), parsedContactName.value, activity.replyGenerator, coroutineScope)
        }
        // This is set after either start call returns, whichever path ran.
        panelScreenState.value = PanelScreenState.STREAMING_REPLIES
    }
}
