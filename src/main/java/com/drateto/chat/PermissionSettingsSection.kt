/*
 * Shows a row for the overlay permission and a row for the accessibility permission, and each row
 * opens its system settings screen when tapped. rememberPermissionGrants creates the two granted
 * flags and sets them again on each resume. PermissionSettingsSection only reads the flags. The
 * caller must pass in that pair so the rows show changes made in settings.
 */
package com.drateto.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun ColumnScope.PermissionSettingsSection(
    context: Context,
    isOverlayGranted: MutableState<Boolean>,
    isAccessibilityGranted: MutableState<Boolean>,
) {
    PermissionItem(
        title = "悬浮窗权限",
        isGranted = isOverlayGranted.value,
        onClick = remember(context) {
            {
                // The package: URI opens the overlay settings page for this app instead of the
                // list of all apps.
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
        },
    )
    SettingsDivider()
    PermissionItem(
        title = "无障碍服务",
        isGranted = isAccessibilityGranted.value,
        onClick = remember(context) {
            {
                Utils.openAccessibilitySettings(context)
            }
        },
    )
}

/**
 * The overlay and accessibility grants, read again on each resume, so a permission granted in
 * system settings shows on return.
 */
@Composable
internal fun rememberPermissionGrants(context: Context): Pair<MutableState<Boolean>, MutableState<Boolean>> {
    // Read at first composition, so the first frame shows the current grant before any resume.
    val isOverlayGranted = remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val isAccessibilityGranted = remember { mutableStateOf(Utils.isAccessibilityServiceEnabled(context)) }
    // The Unit key starts the effect once. onPauseOrDispose is required but has nothing to undo.
    LifecycleResumeEffect(Unit) {
        isOverlayGranted.value = Settings.canDrawOverlays(context)
        isAccessibilityGranted.value = Utils.isAccessibilityServiceEnabled(context)
        onPauseOrDispose {}
    }
    return isOverlayGranted to isAccessibilityGranted
}
