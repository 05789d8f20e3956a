/*
 * Wraps a guide's card body in a clickable elevated card, 300 dp wide, for use as a lazy list
 * item. A tap stores the item's index in the shared selectedIndex state, so the caller's selection
 * already reflects the tap when onGuideClick receives that same index.
 */
package com.drateto.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GuideCarouselItem(
    index: Int,
    guide: FeatureGuideSummary,
    selectedIndex: MutableState<Int>,
    onGuideClick: (Int) -> Unit
) {
    ElevatedCard(
        modifier = Modifier
            .width(300.dp)
            .clickable {
                // Mark this guide as selected before notifying the caller
                selectedIndex.value = index
                onGuideClick(index)
            },
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = HomeSettingsCardBackground
        )
    ) {
        // Layout of the card body is delegated unchanged to GuideCardContent.
        GuideCardContent(guide = guide)
    }
}
