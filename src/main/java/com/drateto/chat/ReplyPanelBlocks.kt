package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The panel's effect for one generation id: with no stored preview it starts the generation
 * (launchReplyGeneration), feeding the screen's holders. The OCR text holder carries the contact
 * name recognised from the screenshot and selectedRelation its conversation summary.
 */
internal fun ReplyEffectBlock(
    previewSnapshot: ReplyPreviewStore.Preview?,
    resolvedImageUri: String?,
    params: ReplyPanelActivity.GenerationParams,
    activity: ReplyPanelActivity,
    scope: CoroutineScope,
    preferences: AppPreferences,
    context: Context,
    verificationOptions: SnapshotStateList<OptionModel>,
    analysisError: MutableState<String?>,
    screenState: MutableState<PanelScreenState>,
    analysisLoading: MutableState<Boolean>,
    analysisProgress: MutableState<String?>,
    ocrText: MutableState<String>,
    selectedRelation: MutableState<String>,
    relationConfirmed: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    launchReplyGeneration(
        previewSnapshot, resolvedImageUri, params, activity, scope, preferences, context,
        mutableStateListOf(), analysisError, screenState, analysisLoading, analysisProgress,
        ocrText, selectedRelation, mutableStateOf(false)
    )
}

/** Submitting the verification form: keeps the relation and generates from the checked text. */
internal fun ReplySubmitBlock(
    preferences: AppPreferences,
    context: Context,
    verificationOptions: SnapshotStateList<OptionModel>,
    scene: String,
    relation: String,
    activity: ReplyPanelActivity,
    scope: CoroutineScope,
    ocrText: MutableState<String>,
    relationConfirmed: MutableState<Boolean>,
    selectedRelation: MutableState<String>,
    screenState: MutableState<PanelScreenState>,
): suspend CoroutineScope.() -> Unit = {
    val params = activity.generationParams.value
    if (params != null) {
        relationConfirmed.value = true
        ReplyRepository.clear(true)
        saveRelationAndStartGeneration(
            preferences, params.contactName, relation, params.id, activity.replyGenerator, scope, ocrText.value
        )
        screenState.value = PanelScreenState.STREAMING_REPLIES
    }
}

/** Lets the user correct the recognised chat text and pick the relation before generating. */
@Composable
internal fun OcrVerificationScreen(
    ocrText: String,
    onOcrTextChange: (String) -> Unit,
    options: SnapshotStateList<OptionModel>,
    onOptionsChange: (List<OptionModel>) -> Unit,
    onSubmit: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    val relation = remember { mutableStateOf(RelationType.NPC.label) }
    Surface(color = Color.SheetBackground, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = onClose) { Text("关闭") }
            OutlinedTextField(ocrText, onOcrTextChange, Modifier.fillMaxWidth().weight(1f), label = { Text("聊天内容") })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RelationType.entries.forEach { type ->
                    FilterChip(relation.value == type.label, { relation.value = type.label }, { Text(type.label) })
                }
            }
            Button(
                onClick = { onSubmit(mapRelationshipToSceneAndStage(relation.value).scene, relation.value) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("生成回复") }
        }
    }
}
