/*
 * Shows a phone-number SMS login form inside a modal bottom sheet and turns the entered digits
 * into a login call. LoginBottomSheet keeps all form state in saveable locals and passes them,
 * with a setter lambda for each, to phoneTrailingIcon and codeInputSection. Its LaunchedEffects
 * react to that state: they clear errors, run a one-second countdown, move focus and submit the
 * code once six digits are present. A failed login goes through mapSmsError, which turns the
 * exception text into a user message shown both as a status line and as a snackbar.
 * SmsCodeSixDigitInput draws six digit boxes over a transparent text field that captures the
 * keystrokes.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the login sheet; onLoginSuccess runs after loginWithSms returns normally, and onDismiss
 * runs on a swipe or outside tap and from the back chip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoginBottomSheet(accountSessionManager: AccountSessionManager, snackbarHostState: SnackbarHostState, onDismiss: () -> Unit, onLoginSuccess: () -> Unit) {
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so a new AppPreferences is built only when the context changes, not on
    // every recomposition.
    val preferences = remember(appContext) { AppPreferences(appContext) }
    // Starts as false, so the gift badge stays hidden until the preference flow emits true.
    val canClaimRegistrationGift by preferences.canClaimRegistrationGift.collectAsState(initial = false)
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val phoneFocusRequester = remember { FocusRequester() }
    val codeFocusRequester = remember { FocusRequester() }
    // rememberSaveable keeps the typed phone, code and progress flags across configuration
    // changes, so a rotation mid-login keeps the form as it was.
    var phone by rememberSaveable { mutableStateOf("") }
    var phoneError by rememberSaveable { mutableStateOf<String?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    var codeError by rememberSaveable { mutableStateOf<String?>(null) }
    var statusMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var statusIsError by rememberSaveable { mutableStateOf(false) }
    var sendingCode by rememberSaveable { mutableStateOf(false) }
    var loggingIn by rememberSaveable { mutableStateOf(false) }
    // Seconds left before another code can be requested; the LaunchedEffect keyed on countdown
    // lowers it by one per second until it reaches 0.
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    var showCodeInput by rememberSaveable { mutableStateOf(false) }
    // Last code sent to the server; submitCodeIfReady compares against it so the same six digits
    // are not submitted twice automatically.
    var lastSubmittedCode by rememberSaveable { mutableStateOf("") }
    // Recomputed on each recomposition, e.g. "138 0013 8000" becomes "13800138000".
    val normalizedPhone = phone.filter { it.isDigit() }.take(11)
    // Accepts exactly 11 digits starting with 1, so "13800138000" passes and "23800138000" or a
    // 10-digit number fails.
    val isPhoneValid = Regex("^1\\d{10}$").matches(normalizedPhone)

    // Launches the snackbar on the composable's scope so callers never suspend; any exception from
    // showSnackbar is dropped by runCatching.
    fun showTransientMessage(message: String) {
        scope.launch {
            runCatching { snackbarHostState.showSnackbar(message) }
        }
    }

    // Logs in with the entered code once it is complete; skips a code that was already submitted unless forced.
    fun submitCodeIfReady(force: Boolean = false) {
        // Guards, in order: no submit while a login is running, without a valid phone, or with a
        // code shorter or longer than 6 digits.
        if (loggingIn) return
        if (!isPhoneValid) return
        if (code.length != 6) return
        if (!force && lastSubmittedCode == code) return
        // Recorded synchronously before the launch, so a recomposition that re-runs the
        // auto-submit effect with the same code returns at the check above.
        lastSubmittedCode = code
        scope.launch {
            // loggingIn disables the code input and hides the status row until the call finishes
            // either way.
            loggingIn = true
            codeError = null
            runCatching {
                accountSessionManager.loginWithSms(
                    phone = normalizedPhone,
                    code = code
                )
            }.onSuccess {
                loggingIn = false
                statusMessage = null
                // The success callback runs before the snackbar is queued.
                onLoginSuccess()
                showTransientMessage("登录成功")
            }.onFailure { error ->
                lastSubmittedCode = ""
                // lastSubmittedCode was just cleared, so editing a digit and typing it back, e.g.
                // 123456 to 12345 to 123456, submits the same code again.
                codeError = mapSmsError(error, isSendCode = false)
                statusMessage = codeError
                statusIsError = true
                loggingIn = false
                showTransientMessage(codeError ?: "登录失败，请稍后重试")
            }
        }
    }

    // Runs on every phone change and once on entry; a valid number clears the phone error, and any
    // non-blank input clears an earlier status message.
    LaunchedEffect(phone) {
        if (isPhoneValid) {
            phoneError = null
        }
        if (phone.isNotBlank()) {
            statusMessage = null
        }
    }

    // Runs once when the sheet enters composition and moves focus to the phone field after 220 ms.
    LaunchedEffect(Unit) {
        delay(220)
        phoneFocusRequester.requestFocus()
    }

    // Each decrement changes the key and restarts this effect, so a value of 60 ticks down to 0 in
    // about 60 seconds; assigning a new value mid-wait cancels the pending delay and restarts the
    // tick.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // The code field sits inside AnimatedVisibility, and focus is requested 150 ms after it
    // becomes visible.
    LaunchedEffect(showCodeInput) {
        if (showCodeInput) {
            delay(150)
            codeFocusRequester.requestFocus()
        }
    }

    // Auto-submits as soon as the sixth digit arrives; re-showing the section with an unchanged
    // code is stopped by the lastSubmittedCode check.
    LaunchedEffect(code, showCodeInput) {
        if (showCodeInput && code.length == 6) {
            submitCodeIfReady()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.sheetBackground,
        dragHandle = { BottomSheetDefaults.DragHandle(color = Color.White.copy(alpha = 0.6f)) }
    ) {
        // Content takes 72% of the available height; the navigation-bar inset is applied before
        // the 24/10 dp padding, so the padding starts above the bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .heightIn(min = 440.dp)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "手机号登录",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Shows the diamond count from MonetizationPolicy when the gift can still be
                    // claimed, otherwise a plain hint about syncing the account.
                    if (canClaimRegistrationGift) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.primaryContainer
                        ) {
                            Text(
                                text = "登录立返 ${MonetizationPolicy.REGISTRATION_GIFT_DIAMONDS} 颗钻石",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    } else {
                        Text(
                            text = "登录后可同步账号状态与会员权益",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                // A 999 dp corner radius makes the chip fully round; tapping it calls onDismiss
                // just as a swipe or outside tap does.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color.cardBackground,
                    onClick = onDismiss
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_chevron_left),
                        contentDescription = "返回聊天页",
                        modifier = Modifier
                            .padding(10.dp)
                            .size(18.dp),
                        tint = Color.White
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Input is cut to at most 11 digits. isPhoneValid inside onValueChange is the
                // value from before this edit, so the effect on phone re-checks once the new text
                // composes. The trailing icon gets each state value it reads plus a setter for
                // each it may change, so all of its writes land in this composable's saveable
                // state.
                OutlinedTextField(
                    value = phone,
                    onValueChange = {
                        phone = it.filter(Char::isDigit).take(11)
                        if (isPhoneValid) {
                            phoneError = null
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(phoneFocusRequester),
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                    isError = phoneError != null,
                    label = { Text("手机号") },
                    placeholder = { Text("请输入 11 位手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    trailingIcon = {
                        phoneTrailingIcon(
                            isPhoneValid = isPhoneValid,
                            phoneError = phoneError,
                            statusMessage = statusMessage,
                            statusIsError = statusIsError,
                            scope = scope,
                            sendingCode = sendingCode,
                            accountSessionManager = accountSessionManager,
                            normalizedPhone = normalizedPhone,
                            updateSendingCode = { sendingCode = it },
                            updatePhoneError = { phoneError = it },
                            updateStatusMessage = { statusMessage = it },
                            updateStatusIsError = { statusIsError = it },
                            showSnackbar = { message -> showTransientMessage(message) },
                            setShowCodeInput = { showCodeInput = it },
                            updateCountdown = { countdown = it },
                            countdown = countdown,
                            updateCode = { code = it },
                            updateCodeError = { codeError = it },
                            updateLastSubmittedCode = { lastSubmittedCode = it },
                            loggingIn = loggingIn
                        )
                    }
                )

                // The phone error appears as its own line under the field, not only as the field's
                // error outline.
                if (phoneError != null) {
                    Text(
                        text = phoneError.orEmpty(),
                        modifier = Modifier.padding(start = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Hidden while a phone error is showing or a login is running, so only one message
                // is visible below the field at a time.
                AnimatedVisibility(
                    visible = statusMessage != null && phoneError == null && !loggingIn,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    statusMessageRow(
                        statusMessage = statusMessage,
                        statusIsError = statusIsError
                    )
                }

                // The code section expands in only after showCodeInput turns true. Its setters and
                // clear lambdas write back into the same code, codeError and statusMessage state
                // used by submitCodeIfReady.
                AnimatedVisibility(
                    visible = showCodeInput,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    codeInputSection(
                        code = code,
                        codeError = codeError,
                        updateCode = { code = it },
                        updateCodeError = { codeError = it },
                        updateStatusMessage = { statusMessage = it },
                        clearCodeError = { codeError = null },
                        clearStatusMessage = { statusMessage = null },
                        codeFocusRequester = codeFocusRequester,
                        context = appContext,
                        scope = scope,
                        showSnackbar = { message -> showTransientMessage(message) },
                        loggingIn = loggingIn
                    )
                }
            }

            Text(
                text = "登录即表示你同意《用户协议》和《隐私政策》",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.76f),
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

/**
 * Renders value as six boxes and places a full-width BasicTextField on top of them in the same
 * Box. Because the text and cursor are transparent, only the boxes show the digits, while the
 * field takes the taps and the keyboard input.
 */
@Composable
internal fun SmsCodeSixDigitInput(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    isError: Boolean = false,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    val boxCount = 6
    // Plain remember, so focus state resets on recreation; it is updated only by onFocusChanged on
    // the text field.
    val focused = remember { mutableStateOf(false) }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            for (index in 0 until boxCount) {
                val ch = value.getOrNull(index)?.toString().orEmpty()
                // The cursor box is the next empty slot, or the last box once all six are filled:
                // "123" puts it on index 3, "123456" on index 5.
                val isCursor = focused.value && (value.length == index || (value.length == boxCount && index == boxCount - 1))
                // Colour priority: error over cursor over filled over empty, so an error outlines
                // every box in the error colour.
                val borderColor = when {
                    isError -> MaterialTheme.colorScheme.error
                    isCursor -> MaterialTheme.colorScheme.primary
                    ch.isNotEmpty() -> MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                    else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
                }
                Surface(
                    modifier = Modifier.weight(1f).height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.cardBackground,
                    border = androidx.compose.foundation.BorderStroke(if (isCursor || isError) 2.dp else 1.dp, borderColor)
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // A filled box shows its digit; the caret bar appears only in an empty
                        // cursor box and is hidden while loading.
                        if (ch.isNotEmpty()) Text(ch, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        else if (isCursor && !isLoading) Box(modifier = Modifier.width(2.dp).height(20.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)))
                    }
                }
            }
        }
        // Drawn after the Row, so it sits above the boxes at the same 54 dp height and receives
        // the touches that focus it.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.filter(Char::isDigit).take(6)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { focused.value = it.isFocused },
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.Transparent),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            enabled = !isLoading,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(Color.Transparent)
        )
    }
}

/**
 * Picks one user message from the exception's message plus, for ModelApiClient.ApiException, its
 * body. Keywords are checked case-insensitively in a fixed order and the first match wins.
 */
fun mapSmsError(error: Throwable, isSendCode: Boolean): String {
    val rawMessage = buildString {
        append(error.message.orEmpty())
        append(' ')
        // Other exception types add an empty string here, so only their message is searched.
        append((error as? ModelApiClient.ApiException)?.body.orEmpty())
    }
    // Order matters: text containing both "rate" and "invalid" maps to the rate-limit message.
    // isSendCode only changes the "invalid" branch and the fallback, which pick send-failure or
    // login-failure wording.
    return when {
        rawMessage.contains("频", ignoreCase = true) || rawMessage.contains("rate", ignoreCase = true) -> {
            "发送过于频繁，请稍后再试"
        }
        rawMessage.contains("expired", ignoreCase = true) || rawMessage.contains("过期", ignoreCase = true) -> {
            "验证码已过期，请重新获取"
        }
        rawMessage.contains("invalid", ignoreCase = true) || rawMessage.contains("错误", ignoreCase = true) -> {
            if (isSendCode) "验证码发送失败，请稍后重试" else "验证码不正确，请再试一次"
        }
        rawMessage.contains("network", ignoreCase = true) || rawMessage.contains("timeout", ignoreCase = true) -> {
            "网络有点忙，请稍后重试"
        }
        else -> if (isSendCode) "验证码发送失败，请稍后重试" else "登录失败，请稍后重试"
    }
}

/** Rewards the login sheet advertises. */
internal object MonetizationPolicy {
    /**
     * Read by the login sheet's badge text when the registration gift can be claimed.
     */
    const val REGISTRATION_GIFT_DIAMONDS = 7
}
