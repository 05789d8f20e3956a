/*
 * Renders the About entry of the settings list as a full-width elevated card with 28dp rounded
 * corners and the CardBackground colour, and hands its whole body to SupportCardContent. The
 * context, tag label and both MutableState holders are passed through unchanged, so any writes to
 * them inside that content reach the state the caller owns.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.SettingsAboutCardItem(
    context: Context,
    showSupportSheet: MutableState<Boolean>,
    aboutTagLabel: String,
    currentSection: MutableState<SettingsSection?>
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = Color.CardBackground
        )
    ) {
        // SupportCardContent returns content that is then applied to the card's ColumnScope
        // receiver, so it is laid out inside the card's column.
        SupportCardContent(
            context = context,
            showSupportSheet = showSupportSheet,
            aboutTagLabel = aboutTagLabel,
            currentSection = currentSection,
        )(this)
    }
}
