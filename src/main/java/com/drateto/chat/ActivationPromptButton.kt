/*
 * Shows a text button that closes the license key dialog and then opens activation.
 */
package com.drateto.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ActivationPromptButton(
    onNavigateToActivation: () -> Unit,
    showLicenseKeyDialog: MutableState<Boolean>,
) {
    // The dialog flag is cleared before navigating, so the dialog is not left showing on return.
    TextButton(
        onClick = {
            showLicenseKeyDialog.value = false
            onNavigateToActivation()
        },
        content = ReplyPanelActivityLambda1,
    )
}
