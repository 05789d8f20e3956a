/*
 * Wraps the app-selection content in an elevated card for use as one lazy-list item. The
 * permissions flag is a snapshot taken when the item is built, while the selected previews and the
 * sheet-visibility flag are MutableStates passed through as they are, so AppSelectionCardContent
 * can read and write them and their owner sees the changes.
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

internal class AppPreviewCardItem(
    private val isAllPermissionsGranted: Boolean,
    private val context: Context,
    private val selectedAppPreviews: MutableState<List<SelectedAppPreview>>,
    private val showAppSelectionSheet: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.CardBackground)
        ) {
            AppSelectionCardContent(
                isAllPermissionsGranted = isAllPermissionsGranted,
                context = context,
                selectedAppPreviews = selectedAppPreviews,
                showAppSelectionSheet = showAppSelectionSheet
            )
        }
    }
}
