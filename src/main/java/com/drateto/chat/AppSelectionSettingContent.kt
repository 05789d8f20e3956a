/*
 * Renders the app-selection preview row in a settings column and wires its click. With all
 * permissions granted, the click opens the selection sheet by setting a shared flag; otherwise it
 * only shows a short toast.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AppSelectionSettingContent(
    isAllPermissionsGranted: Boolean,
    context: Context,
    selectedAppPreviews: MutableState<List<HomeSelectedAppPreview>>,
    showAppSelectionSheet: MutableState<Boolean>
) {
    HomeAppSelectionPreviewSetting(
        "设置显示列表",
        selectedAppPreviews.value,
        isAllPermissionsGranted,
        remember(
            isAllPermissionsGranted,
            context
        ) {
            {
                // The lambda is remembered per permission flag and context, so a permission change
                // rebuilds it with the matching branch.
                if (isAllPermissionsGranted) {
                    showAppSelectionSheet.value = true
                } else {
                    Toast.makeText(
                        context,
                        "请先授予悬浮窗和无障碍权限",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    )
}
