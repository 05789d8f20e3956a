/*
 * Asks the manager to install a downloaded APK file and maps the result onto UI state, either the
 * permission-dialog flag or inline error text.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun installUpdateApk(
    manager: AppUpdateManager,
    file: File,
    installPermissionDialogVisible: MutableState<Boolean>,
    inlineErrorMessage: MutableState<String?>,
) {
    when (val result = manager.installDownloadedApk(file)) {
        // A started install needs no UI change.
        InstallLaunchResult.Started -> Unit
        InstallLaunchResult.NeedsUnknownSourcesPermission -> {
            installPermissionDialogVisible.value = true
        }

        is InstallLaunchResult.Failed -> {
            inlineErrorMessage.value = result.reason
        }
    }
}
