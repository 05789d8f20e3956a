/*
 * Renders the label inside a send-code button from three pieces of caller-owned state. It shows a
 * spinner while a request is in flight, a seconds countdown while resending is locked, and
 * otherwise the "get verification code" prompt. Compose recomposes this content whenever those
 * states change.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendCodeButtonContent(
    private val isPhoneValid: Boolean,
    private val sendingCode: MutableState<Boolean>,
    private val countdown: MutableIntState,
) {

    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .height(36.dp)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order sets precedence: the spinner wins even when the countdown is positive.
            // For example, sendingCode false and countdown 42 shows "42s".
            when {
                sendingCode.value -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                // The prompt returns only once the countdown reaches 0. It is tinted primary only
                // when isPhoneValid is true, and that plain value stays fixed for this instance.
                countdown.intValue > 0 -> Text(
                    text = "${countdown.intValue}s",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                else -> Text(
                    text = "获取验证码",
                    color = if (isPhoneValid) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
