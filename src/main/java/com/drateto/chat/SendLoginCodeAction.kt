/*
 * Requests an SMS login code for one phone number and writes the outcome into caller-owned Compose
 * state. invoke sets the sending flag, clears old messages, then calls sendLoginCode. On success
 * it opens code input, starts the countdown and resets code entry. On failure it stores a mapped
 * error. Both paths clear the sending flag and post a snackbar.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendLoginCodeAction(
    private val sendingCode: MutableState<Boolean>,
    private val phoneError: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val accountSessionManager: AccountSessionManager,
    private val normalizedPhone: String,
    private val showCodeInput: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val code: MutableState<String>,
    private val codeError: MutableState<String?>,
    private val lastSubmittedCode: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {

    suspend operator fun invoke(launchScope: CoroutineScope) {
        // Set before the request so the button shows its spinner. Each outcome branch turns it off
        // again.
        sendingCode.value = true
        phoneError.value = null
        statusMessage.value = null
        runCatching { accountSessionManager.sendLoginCode(normalizedPhone) }
            .onSuccess {
                sendingCode.value = false
                showCodeInput.value = true
                // The button shows this as "60s" and hides the prompt until the value is back to
                // 0.
                countdown.intValue = 60
                code.value = ""
                codeError.value = null
                // Resetting these starts each new code round with empty entry and error state.
                lastSubmittedCode.value = ""
                statusMessage.value = "验证码已发送，请输入 6 位验证码"
                statusIsError.value = false
                showTransientMessage(scope, snackbarHostState, "验证码已发送")
            }
            .onFailure { error ->
                sendingCode.value = false
                // The same mapped text feeds both the persistent status line and the snackbar.
                val mapped = mapSmsError(error, true)
                statusMessage.value = mapped
                statusIsError.value = true
                showTransientMessage(scope, snackbarHostState, mapped)
            }
    }
}

/** Shows a short snackbar; a failure to show it is ignored. */
private fun showTransientMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // the caller does not wait for it.
    scope.launch { runCatching { snackbarHostState.showSnackbar(message) } }
}
