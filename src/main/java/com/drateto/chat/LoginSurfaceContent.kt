/*
 * Draws the send-code button as a rounded, clickable Surface whose click first checks phone
 * validity. With an invalid number it makes no request and only writes a fixed message into both
 * the phone error and the status text, flagging the status as an error. With a valid number it
 * launches a coroutine on the given scope and runs a SendLoginCodeAction built from the shared
 * states. The button is disabled while sending, while logging in, or whenever the countdown is not
 * zero.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes MutableState holders so the click path can write state shared with the caller.
 */
@Composable
internal fun LoginSurfaceContent(
    isPhoneValid: Boolean,
    phoneError: MutableState<String?>,
    statusMessage: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    sendingCode: MutableState<Boolean>,
    accountSessionManager: AccountSessionManager,
    normalizedPhone: String,
    showCodeInput: MutableState<Boolean>,
    countdown: MutableIntState,
    code: MutableState<String>,
    codeError: MutableState<String?>,
    lastSubmittedCode: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    loggingIn: MutableState<Boolean>
) {
    // The padding is on the outer Box, so it stays outside the Surface's clickable area.
    Box(modifier = Modifier.padding(end = 6.dp)) {
        Surface(
            onClick = {
                if (!isPhoneValid) {
                    phoneError.value = "请输入正确的手机号"
                    statusMessage.value = phoneError.value
                    statusIsError.value = true
                } else {
                    scope.launch {
                        // The action is invoked with the launched coroutine's scope (this), while
                        // the outer scope goes in separately among its arguments.
                        SendLoginCodeAction(
                            sendingCode, phoneError, statusMessage, accountSessionManager, normalizedPhone,
                            showCodeInput, countdown, code, codeError, lastSubmittedCode, statusIsError,
                            scope, snackbarHostState
                        )(this)
                    }
                }
            },
            enabled = !sendingCode.value && !loggingIn.value && countdown.intValue == 0,
            shape = RoundedCornerShape(14.dp),
            // Tinted only while no countdown or request is running; otherwise the card background.
            color = if (countdown.intValue <= 0 && !sendingCode.value) {
                // For example, primary at 0.12 alpha with a valid number and 0.06 with an invalid
                // one.
                MaterialTheme.colorScheme.primary.copy(alpha = if (isPhoneValid) 0.12f else 0.06f)
            } else {
                Color.CardBackground
            },
            tonalElevation = 0.dp
        ) {
            // The value returned by SendCodeButtonContent is invoked at once to draw the button's
            // content.
            SendCodeButtonContent(isPhoneValid, sendingCode, countdown)()
        }
    }
}
