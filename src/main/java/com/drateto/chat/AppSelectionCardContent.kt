/*
 * Shows the chosen app previews from selectedAppPreviews as a settings row; tapping it opens the
 * app selection sheet when every permission is granted, and otherwise shows a short toast asking
 * for the overlay and accessibility permissions.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AppSelectionCardContent(
    isAllPermissionsGranted: Boolean,
    context: Context,
    selectedAppPreviews: MutableState<List<SelectedAppPreview>>,
    showAppSelectionSheet: MutableState<Boolean>
) {
    val list = selectedAppPreviews.value
    // The click lambda is rebuilt only when the permission flag or context changes, so a
    // permission grant swaps it out.
    val onClick: () -> Unit = remember(isAllPermissionsGranted, context) { {
        if (isAllPermissionsGranted) {
            showAppSelectionSheet.value = true
        } else {
            Toast.makeText(context, "请先授予悬浮窗和无障碍权限", Toast.LENGTH_SHORT).show()
        }
        Unit
    } }
    AppSelectionPreviewSetting("设置显示列表", list, isAllPermissionsGranted, onClick)
}
