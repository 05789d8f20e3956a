package com.drateto.chat

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The phone field's trailing "get code" button: sends the SMS code and starts the 60 s countdown. */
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
    TextButton(
        enabled = !sendingCode && !loggingIn && countdown == 0,
        onClick = {
            if (!isPhoneValid) {
                updatePhoneError("请输入正确的 11 位手机号")
                return@TextButton
            }
            updateSendingCode(true)
            updatePhoneError(null)
            updateStatusMessage(null)
            scope.launch {
                runCatching { accountSessionManager.sendLoginCode(normalizedPhone) }
                    .onSuccess {
                        setShowCodeInput(true)
                        updateCountdown(60)
                        updateCode("")
                        updateCodeError(null)
                        updateLastSubmittedCode("")
                        updateStatusMessage("验证码已发送，请输入 6 位验证码")
                        updateStatusIsError(false)
                        showSnackbar("验证码已发送")
                    }
                    .onFailure { error ->
                        val mapped = mapSmsError(error, true)
                        updateStatusMessage(mapped)
                        updateStatusIsError(true)
                        showSnackbar(mapped)
                    }
                updateSendingCode(false)
            }
        }
    ) {
        when {
            sendingCode -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            countdown > 0 -> Text("${countdown}s")
            else -> Text("获取验证码")
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.statusMessageRow(statusMessage: String?, statusIsError: Boolean) =
    LoginStatusMessage(mutableStateOf(statusMessage), mutableStateOf(statusIsError))

/** The 6-digit code field; digits only, and the sheet logs in once six are entered. */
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
        OutlinedTextField(
            value = code,
            onValueChange = { value ->
                updateCode(value.filter { it.isDigit() }.take(6))
                clearCodeError()
                clearStatusMessage()
            },
            modifier = Modifier.fillMaxWidth().focusRequester(codeFocusRequester),
            enabled = !loggingIn,
            singleLine = true,
            isError = codeError != null,
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        if (codeError != null) Text(codeError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
