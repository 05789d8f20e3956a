/*
 * Adapts a login sheet that keeps its values as plain parameters with update lambdas to login
 * pieces that expect MutableState. RelayState and RelayIntState hold a local copy and forward
 * every write to the sheet's lambda. They are rebuilt on each recomposition, so what they show
 * comes from the sheet's current arguments. phoneTrailingIcon wraps LoginSurfaceContent this way
 * and also forwards its snackbar messages. codeInputSection wires the six-digit input so that
 * typing clears stale errors.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** A MutableState over a value the sheet holds; a write also goes to the sheet's update lambda. */
private class RelayState<T>(private var current: T, private val update: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the last write made through this instance, so code that reads right after
     * writing sees the new value before the sheet recomposes.
     */
    override var value: T
        get() = current
        set(value) { current = value; update(value) }
    override fun component1() = value
    /**
     * The setter goes through value, so writes made via destructuring are also forwarded.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

private class RelayIntState(private var current: Int, private val update: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = current
        set(value) { current = value; update(value) }
    override fun component1() = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}

/** The phone field's trailing send-code button: [LoginSurfaceContent] over the sheet's values. */
@Composable
internal fun phoneTrailingIcon(
    isPhoneValid: Boolean,
    phoneError: String?,
    statusMessage: String?,
    statusIsError: Boolean,
    scope: CoroutineScope,
    sendingCode: Boolean,
    accountSessionManager: AccountSessionManager,
    normalizedPhone: String,
    updateSendingCode: (Boolean) -> Unit,
    updatePhoneError: (String?) -> Unit,
    updateStatusMessage: (String?) -> Unit,
    updateStatusIsError: (Boolean) -> Unit,
    showSnackbar: (String) -> Unit,
    setShowCodeInput: (Boolean) -> Unit,
    updateCountdown: (Int) -> Unit,
    countdown: Int,
    updateCode: (String) -> Unit,
    updateCodeError: (String?) -> Unit,
    updateLastSubmittedCode: (String) -> Unit,
    loggingIn: Boolean,
) {
    // LoginSurfaceContent shows its messages on a host; each one is handed on to the sheet's own.
    val messages = remember { SnackbarHostState() }
    // Keyed on the current snackbar data, so each new message is forwarded once and then
    // dismissed. Dismissing resumes the suspended showSnackbar call and lets the next queued
    // message show.
    LaunchedEffect(messages.currentSnackbarData) {
        messages.currentSnackbarData?.let { showSnackbar(it.visuals.message); it.dismiss() }
    }
    // The code-input flag, code, code error and last submitted code always start from false, "",
    // null and "" here, and writes to them only reach the sheet. loggingIn is passed as a fresh
    // state holding the current value, with no relay.
    LoginSurfaceContent(
        isPhoneValid, RelayState(phoneError, updatePhoneError), RelayState(statusMessage, updateStatusMessage),
        RelayState(statusIsError, updateStatusIsError), scope, RelayState(sendingCode, updateSendingCode),
        accountSessionManager, normalizedPhone, RelayState(false, setShowCodeInput), RelayIntState(countdown, updateCountdown),
        RelayState("", updateCode), RelayState(null, updateCodeError), RelayState("", updateLastSubmittedCode),
        messages, mutableStateOf(loggingIn)
    )
}

/**
 * Wraps both values in new states on each recomposition, so the row always shows the arguments it
 * was given.
 */
@Composable
internal fun AnimatedVisibilityScope.statusMessageRow(statusMessage: String?, statusIsError: Boolean) =
    LoginStatusMessage(mutableStateOf(statusMessage), mutableStateOf(statusIsError))

/** The six-box code input and its error line; the sheet logs in once six digits are entered. */
@Composable
internal fun codeInputSection(
    code: String,
    codeError: String?,
    updateCode: (String) -> Unit,
    updateCodeError: (String?) -> Unit,
    updateStatusMessage: (String?) -> Unit,
    clearCodeError: () -> Unit,
    clearStatusMessage: () -> Unit,
    codeFocusRequester: FocusRequester,
    context: Context,
    scope: CoroutineScope,
    showSnackbar: (String) -> Unit,
    loggingIn: Boolean,
) {
    Column {
        // Each edit stores the code and clears both the code error and the status message, so an
        // old error disappears as soon as the user types. The spinner follows loggingIn.
        SmsCodeSixDigitInput(
            value = code,
            onValueChange = { updateCode(it); clearCodeError(); clearStatusMessage() },
            focusRequester = codeFocusRequester,
            isError = codeError != null,
            isLoading = loggingIn,
        )
        // Shown only while codeError is non-null. An empty string still adds a blank line.
        if (codeError != null) Text(codeError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
