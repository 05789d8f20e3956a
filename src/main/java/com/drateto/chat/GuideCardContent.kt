/*
 * Lays out a guide summary as a vertical card body: an optional tag pill, an optional cropped
 * cover image, then the title and summary text. The tag and cover appear only when they are
 * non-null and not blank, so an empty string leaves no empty pill or blank image slot. Children
 * sit 12 dp apart inside 18 dp of padding.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun GuideCardContent(guide: FeatureGuideSummary) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A null or blank tag skips the pill entirely. The 999 dp corner radius is larger than any
        // pill height, so the ends are fully rounded. The tag stays on one line and ends with an
        // ellipsis when it is too long.
        guide.tag?.takeIf { it.isNotBlank() }?.let { tag ->
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = HomeVipPillColor.copy(alpha = 0.16f)
            ) {
                Text(
                    text = tag,
                    color = HomeVipPillColor,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        // The cover fills the width at a fixed 164 dp height, and Crop scales it to cover that
        // box, trimming any overflow. The guide title serves as the image's content description.
        guide.coverImage?.takeIf { it.isNotBlank() }?.let { coverImage ->
            AsyncImage(
                model = coverImage,
                contentDescription = guide.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(164.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop
            )
        }
        // The title is capped at two lines and the summary below it at three, each ending with an
        // ellipsis when cut.
        Text(
            text = guide.title,
            color = HomeSettingsPrimaryText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            text = guide.summary,
            color = HomeSettingsSecondaryText,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
    }
}
