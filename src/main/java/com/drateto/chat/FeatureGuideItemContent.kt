/*
 * Renders one entry of a lazy list as a feature promo card. The item at the given index is read as
 * a guide summary, and its open and dismiss callbacks are built from the constructor's shared
 * state.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class FeatureGuideItemContent(
    private val items: List<Any>,
    private val visibleFeatureGuides: List<FeatureGuideSummary>,
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val activeFeatureGuideSheet: MutableState<HomeFeatureGuideSheetState?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: the item at this index must be a FeatureGuideSummary, or the cast throws
        // ClassCastException.
        val guide = items[index] as FeatureGuideSummary
        // The remember keys keep the same callback instance across recompositions until the guide
        // list or this guide changes.
        val onOpenGuide = remember(visibleFeatureGuides, guide) {
            OpenFeatureGuideSheet(visibleFeatureGuides, guide, activeFeatureGuideSheet)
        }
        val onDismissGuide = remember(coroutineScope, appPreferences, guide) {
            AutoCleanAction(coroutineScope, appPreferences, guide)
        }
        HomeFeaturePromoCard(
            guide = guide,
            onOpen = onOpenGuide,
            onDismiss = onDismissGuide,
        )
    }
}
