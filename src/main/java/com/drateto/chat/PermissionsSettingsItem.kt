/*
 * Shows a settings card with two permission rows, overlay drawing and the accessibility service.
 * Each row takes its granted flag from a MutableState that the caller passes in, and a tap opens
 * the matching system settings screen. This composable only reads those flags and never writes
 * them.
 */
package com.drateto.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.PermissionsSettingsItem(
    context: Context,
    isOverlayGranted: MutableState<Boolean>,
    isAccessibilityGranted: MutableState<Boolean>
) {
    SettingsGroupCard("权限与系统", "admin_panel_settings") {
        // 悬浮窗权限
        val overlayGranted = isOverlayGranted.value
        // Keyed on context, so PermissionItem gets the same onClick lambda across recompositions
        // until the context changes.
        val requestOverlayPermission = remember(context) {
            {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            }
        }
        PermissionItem(
            title = "悬浮窗权限",
            isGranted = overlayGranted,
            onClick = requestOverlayPermission
        )

        SettingsDivider()

        // 无障碍服务
        val accessibilityGranted = isAccessibilityGranted.value
        // Same keying as the overlay handler: it is rebuilt only for a new context.
        val openAccessibilitySettings = remember(context) {
            { Utils.openAccessibilitySettings(context) }
        }
        PermissionItem(
            title = "无障碍服务",
            isGranted = accessibilityGranted,
            onClick = openAccessibilitySettings
        )
    }
}
