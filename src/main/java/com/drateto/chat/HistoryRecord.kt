/*
 * Stored history entry that keeps its analysis as flat strings and a flag, and its options as
 * snapshots. It rebuilds these into AnalysisModel and OptionModel values on request, and derives a
 * bounded aspect ratio from the stored image size.
 */
package com.drateto.chat

internal data class HistoryRecord(
    val id: Long,
    val imageUri: String,
    val createdAt: Long,
    val analysisSubtext: String,
    val analysisTaboo: String,
    val analysisSignal: Boolean,
    val selectedOptionIndex: Int?,
    val options: List<HistoryOptionSnapshot>,
    val imageWidth: Int,
    val imageHeight: Int,
    val isFavorite: Boolean = false,
) {
    fun toAnalysisModel(): AnalysisModel? {
        // Analysis counts as absent only when both text fields are blank, so a set signal with
        // empty texts still yields null.
        return if (analysisSubtext.isBlank() && analysisTaboo.isBlank()) {
            null
        } else {
            AnalysisModel(
                subtext = analysisSubtext,
                taboo = analysisTaboo,
                signal = analysisSignal,
            )
        }
    }

    fun toOptionModels(): List<OptionModel> {
        return options.map { option ->
            OptionModel(
                label = option.label,
                reply = option.reply,
                scenario = option.scenario,
                nextMove = option.nextMove,
            )
        }
    }

    // Aspect ratio for the gallery preview, scaled and clamped to a displayable range.
    fun galleryPreviewRatio(): Float {
        val ratio = when {
            imageWidth <= 0 || imageHeight <= 0 -> 0.72f
            else -> imageWidth.toFloat() / imageHeight.toFloat()
        }
        // Missing sizes give 0.72 / 0.8 = 0.9, which is inside the range; a 1080x1920 image gives
        // 0.5625 / 0.8 ≈ 0.70, which is raised to 0.72.
        return (ratio / 0.8f).coerceIn(0.72f, 1.32f)
    }
}
