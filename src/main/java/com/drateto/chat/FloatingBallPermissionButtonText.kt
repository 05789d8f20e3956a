/*
 * Shows one of two fixed button labels, chosen by the allGranted flag.
 */
package com.drateto.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun FloatingBallPermissionButtonText(allGranted: Boolean) {
    Text(if (allGranted) "开启悬浮球并继续" else "我已开启，继续下一步")
}
