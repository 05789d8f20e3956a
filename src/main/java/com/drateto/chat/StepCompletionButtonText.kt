/*
 * Labels the final onboarding button and adds the seven-day VIP registration offer only while the
 * gift flag is true.
 */
package com.drateto.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun StepCompletionButtonText(canClaimRegistrationGift: State<Boolean>) {
    Text(
        if (canClaimRegistrationGift.value) {
            "注册即送 7 天 VIP / 登录账号"
        } else {
            "登录账号"
        }
    )
}
