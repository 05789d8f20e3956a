/*
 * Holds one stored history entry and rebuilds the analysis and option models from its flat fields.
 * Both conversion methods use fallbacks when stored data is missing.
 */
package com.drateto.chat

internal data class UnifiedHistoryRecord(
    val id: Long,
    val contactId: String,
    val contactName: String,
    val conversationSummary: String = "",
    val imageUri: String,
    val ocrContent: String,
    val analysisSubtext: String,
    val analysisTaboo: String,
    val analysisSignal: Boolean,
    val selectedOptionIndex: Int?,
    val createdAt: Long,
    val reply: String,
    val isFavorite: Boolean = false,
    val scenario: String = "日常",
    val relationship: String = "",
    val options: List<OptionModel> = emptyList()
) {
    fun toAnalysisModel(): AnalysisModel? {
        // A model is built only if the subtext or the taboo has text. A record that has only the
        // signal flag yields null.
        if (analysisSubtext.isBlank() && analysisTaboo.isBlank()) return null
        return AnalysisModel(
            subtext = analysisSubtext,
            taboo = analysisTaboo,
            signal = analysisSignal,
            contactName = contactName,
            conversationSummary = conversationSummary
        )
    }

    fun toOptionModels(): List<OptionModel> {
        // Stored options are preferred when present. Otherwise a single "AI 回复" option is built
        // from reply and scenario, so the list returned is never empty.
        if (options.isNotEmpty()) return options
        return listOf(OptionModel(label = "AI 回复", reply = reply, scenario = scenario, nextMove = ""))
    }
}
