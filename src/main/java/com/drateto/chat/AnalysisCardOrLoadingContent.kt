/*
 * Shows the analysis card once a model exists, or a loading card until then.
 */
package com.drateto.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun AnalysisCardOrLoadingContent(
    analysisModel: AnalysisModel?,
    cardContentHorizontalPadding: Dp,
) {
    val model = analysisModel
    // A null model means analysis is still pending.
    if (model != null) {
        AnalysisCard(model, cardContentHorizontalPadding)
    } else {
        AnalysisLoadingCard()
    }
}
