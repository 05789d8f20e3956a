/*
 * One saved history record with its image, image size, analysis and reply options; favorite,
 * contact and summary have defaults.
 */
package com.drateto.chat

data class HomeHistoryRecordPayload(
    val id: Long,
    val imageUri: String,
    val createdAt: Long,
    val analysisSubtext: String,
    val analysisTaboo: String,
    val analysisSignal: Boolean,
    val selectedOptionIndex: Int?,
    val options: List<HomeHistoryOption>,
    val imageWidth: Int,
    val imageHeight: Int,
    val isFavorite: Boolean = false,
    val contactName: String = "",
    val conversationSummary: String = ""
)
