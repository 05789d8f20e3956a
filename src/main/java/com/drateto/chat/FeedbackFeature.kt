/*
 * Builds the feedback form shown as a modal bottom sheet, plus the stateless helpers behind it:
 * type label lookup, draft validation, request assembly, device metadata collection and
 * error-to-message mapping. The composable reads all its state from FeedbackViewModel, sends each
 * field edit back through the view model's update methods, and calls submitFeedback from the
 * submit button. A non-null successMessage in the UI state signals that submission finished; the
 * sheet then reports it, clears it and closes. A second sheet for choosing the feedback type is
 * opened from local state and writes its choice back through updateFeedbackType.
 */
package com.drateto.chat

import android.content.Context
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Single source of the selectable feedback types. value is the key stored in the draft, while
 * label and description are only shown to the user. The order here is the order in the type
 * picker.
 */
private val FeedbackTypeOptions = listOf(
    FeedbackTypeOption("bug", "Bug", "闪退、报错、异常行为", Icons.Outlined.BugReport),
    FeedbackTypeOption("feature", "功能", "希望新增的功能能力", Icons.Outlined.AutoAwesome),
    FeedbackTypeOption("suggestion", "建议", "交互、体验或文案建议", Icons.Outlined.Lightbulb),
    FeedbackTypeOption("other", "其他", "其他问题或想法", Icons.Outlined.MoreHoriz),
)

/**
 * Maps a stored type key back to its display label, so "feature" gives "功能". An empty or unknown
 * key falls back to the placeholder "请选择".
 */
internal fun resolveFeedbackTypeLabel(value: String): String {
    return FeedbackTypeOptions.firstOrNull { it.value == value }?.label ?: "请选择"
}

/**
 * Returns the first problem as a user-facing message, or null when the draft may be submitted. The
 * type is checked before the content, so a draft missing both reports only the type. Content made
 * only of spaces or newlines counts as empty. Contact is not checked because it is optional, and
 * the type is not matched against FeedbackTypeOptions.
 */
internal fun validateFeedbackDraft(draft: FeedbackDraft): String? {
    return when {
        draft.feedbackType.isBlank() -> "请选择反馈类型"
        draft.content.trim().isBlank() -> "请填写反馈内容"
        else -> null
    }
}

/**
 * Combines a draft with device metadata into the outgoing request. Text fields are trimmed, and a
 * blank contact or userId becomes null rather than an empty string, so a contact of "  " is sent
 * as null. logBase64 defaults to empty, and the screenshot is passed through as the draft holds
 * it. The timestamp is the moment collectFeedbackDeviceInfo ran, not when this is called.
 */
internal fun buildFeedbackRequest(
    draft: FeedbackDraft,
    deviceInfo: FeedbackDeviceInfo,
    userId: String?,
    logBase64: String = "",
): FeedbackRequest {
    return FeedbackRequest(
        feedbackType = draft.feedbackType.trim(),
        content = draft.content.trim(),
        contact = draft.contact.trim().ifBlank { null },
        deviceId = deviceInfo.deviceId,
        deviceModel = deviceInfo.deviceModel,
        systemVersion = deviceInfo.systemVersion,
        appVersion = deviceInfo.appVersion,
        buildNumber = deviceInfo.buildNumber,
        screenshotBase64 = draft.screenshotBase64,
        logBase64 = logBase64,
        allowContact = draft.allowContact,
        timestamp = deviceInfo.timestamp,
        userId = userId?.trim()?.ifBlank { null },
    )
}

/**
 * Turns a submission failure into one line of text for the error banner. Cases are checked from
 * most to least specific.
 */
internal fun mapFeedbackThrowableToMessage(throwable: Throwable): String {
    // Cancellation is rethrown instead of mapped, so a cancelled coroutine keeps unwinding rather
    // than showing up as an error. On the JVM, Kotlin's coroutine CancellationException is this
    // same type.
    if (throwable is CancellationException) {
        throw throwable
    }

    // Checked before the generic branch, which would otherwise show the exception's own message
    // raw.
    if (throwable is SocketTimeoutException) {
        return "提交超时，请检查网络后重试"
    }

    // For HTTP errors from the API client, 401 gets a fixed login prompt. Otherwise any error text
    // sent by the server takes priority over the status-based messages.
    if (throwable is ModelApiClient.ApiException) {
        if (throwable.code == 401) {
            return "未登录，请登录后使用"
        }

        // Parses the body as JSON first, reading a top-level "error" and, if that is blank, the
        // "error" inside what unwrapPayload returns. If parsing throws or the result is blank, a
        // regex pulls the first "error": "..." string straight from the raw text. This covers
        // bodies that are not valid JSON: a body lacking its closing brace, such as
        // {"error":"quota exceeded", still gives "quota exceeded".
        val serverMessage =
            runCatching {
                val root = JSONObject(throwable.body)
                root.optString("error").ifBlank { root.unwrapPayload().optString("error") }
            }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: Regex(""""error"\s*:\s*"([^"]+)"""").find(throwable.body)?.groupValues?.getOrNull(1)

        // The regex can capture whitespace alone, so blankness is checked again here. Such text
        // falls through to the status-based messages.
        if (!serverMessage.isNullOrBlank()) {
            return serverMessage
        }

        // Without server text, a 4xx status such as 422 asks the user to check their input.
        // Anything else, such as 503, asks them to retry later.
        return if (throwable.code in 400..499) {
            "提交失败，请检查内容后重试"
        } else {
            "提交失败，请稍后再试"
        }
    }

    // Any other failure shows its own message. A null or blank message falls back to a generic
    // network message.
    return throwable.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
}

/**
 * Gathers the metadata attached to each submission from the build constants and this app's own
 * package info. deviceId comes from the caller.
 */
internal fun collectFeedbackDeviceInfo(context: Context, deviceId: String): FeedbackDeviceInfo {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // listOfNotNull drops null parts before joining, so "Google" and "Pixel 7" give "Google Pixel
    // 7". When the joined text is blank, MODEL is used as is, and "Unknown" appears only when
    // MODEL is null.
    val deviceModel = listOfNotNull(Build.MANUFACTURER, Build.MODEL)
        .joinToString(" ")
        .trim()
        .ifBlank { Build.MODEL ?: "Unknown" }
    // Uses the release name, giving text like "Android 14". The SDK level number is used only when
    // the release name is null.
    val systemVersion = "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}"
    // versionName can be null, which becomes an empty string rather than the text "null".
    val appVersion = packageInfo.versionName.orEmpty()
    // PackageInfoCompat reads the version code as a long on every API level, covering both the
    // older int field and the newer long one.
    val buildNumber = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
    // Formats the current time as ISO-8601 with milliseconds. The 'Z' is a literal, so setting the
    // zone to UTC on the next line is what makes that suffix correct. Locale.US keeps the digits
    // ASCII whatever the device locale.
    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    return FeedbackDeviceInfo(
        deviceId = deviceId,
        deviceModel = deviceModel,
        systemVersion = systemVersion,
        appVersion = appVersion,
        buildNumber = buildNumber,
        timestamp = timestamp,
    )
}

/**
 * Modal form for writing and submitting feedback. onSubmitted receives the view model's success
 * message once, and then the sheet closes itself through onDismiss.
 */
@Composable
fun FeedbackBottomSheet(
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit,
) {
    val context = LocalContext.current
    val repository = FeedbackRepository(context.applicationContext)
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner. The
    // factory, and the repository passed into it, only take effect when that instance is first
    // created.
    val viewModel: FeedbackViewModel = viewModel(factory = FeedbackViewModelFactory(repository))
    // Every field and the submitting flag are drawn from this state, so the form keeps no copy of
    // the draft of its own.
    val uiState by viewModel.uiState.collectAsState()
    // The sheet opens fully and never rests at the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Picker visibility is local UI state, kept outside the view model, and resets if this
    // composable leaves the composition.
    var showTypeSelectionSheet by remember { mutableStateOf(false) }

    // Keyed on the success message, so the effect restarts whenever that value changes. A null
    // value, including the one set by clearMessages below, exits at once.
    LaunchedEffect(uiState.successMessage) {
        val successMessage = uiState.successMessage ?: return@LaunchedEffect
        onSubmitted(successMessage)
        // Cleared before dismissing. If it stayed set, showing the sheet again with the same
        // stored view model would deliver the old message and close the sheet at once.
        viewModel.clearMessages()
        onDismiss()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.SheetBackground,
        dragHandle = {}, 
    ) {
        // verticalScroll keeps the whole form reachable on short screens. navigationBarsPadding
        // keeps the bottom button clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HomeSheetHeader(
                title = "意见反馈",
                onClose = onDismiss,
            )

            Text(
                text = "问题、建议和功能想法都可以直接提交给我们。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The banner appears only while errorMessage is set, so clearing that value in the
            // view model removes it.
            uiState.errorMessage?.let { message ->
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    ErrorMessageText(
                        message = message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "反馈类型",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )

                // Shows the label for the stored key. Tapping opens the picker sheet instead of
                // editing in place, and taps are ignored while a submission runs.
                FeedbackTypeField(
                    selectedType = uiState.draft.feedbackType,
                    enabled = !uiState.isSubmitting,
                    onClick = { showTypeSelectionSheet = true },
                )
            }

            // Every input in the form is disabled while isSubmitting is true, so the form cannot
            // edit the draft between the submit tap and the result. The height is fixed at 160dp
            // even though the line limits allow from five to eight lines.
            OutlinedTextField(
                value = uiState.draft.content,
                onValueChange = viewModel::updateContent,
                enabled = !uiState.isSubmitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                label = { Text("反馈内容") },
                placeholder = { Text("请描述你遇到的问题、建议或想法") },
                maxLines = 8,
                minLines = 5,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = androidx.compose.ui.graphics.Color.White,
                    unfocusedTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                    unfocusedLabelColor = androidx.compose.ui.graphics.Color(0xFFA1A1AA),
                    focusedPlaceholderColor = androidx.compose.ui.graphics.Color(0xFF71717A),
                    unfocusedPlaceholderColor = androidx.compose.ui.graphics.Color(0xFF71717A),
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = androidx.compose.ui.graphics.Color(0xFF3F3F46),
                    cursorColor = MaterialTheme.colorScheme.primary,
                ),
            )

            // Optional. buildFeedbackRequest sends it as null when it is left blank.
            OutlinedTextField(
                value = uiState.draft.contact,
                onValueChange = viewModel::updateContact,
                enabled = !uiState.isSubmitting,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("联系方式（选填）") },
                placeholder = { Text("邮箱、电话或微信") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = androidx.compose.ui.graphics.Color.White,
                    unfocusedTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                    unfocusedLabelColor = androidx.compose.ui.graphics.Color(0xFFA1A1AA),
                    focusedPlaceholderColor = androidx.compose.ui.graphics.Color(0xFF71717A),
                    unfocusedPlaceholderColor = androidx.compose.ui.graphics.Color(0xFF71717A),
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = androidx.compose.ui.graphics.Color(0xFF3F3F46),
                    cursorColor = MaterialTheme.colorScheme.primary,
                ),
            )

            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color.CardBackground,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = "允许通过联系方式联系我",
                            color = androidx.compose.ui.graphics.Color.White,
                            modifier = Modifier.weight(1f),
                        )
                        // allowContact is sent as its own flag, whether or not a contact was
                        // typed.
                        Switch(
                            checked = uiState.draft.allowContact,
                            onCheckedChange = viewModel::updateAllowContact,
                            enabled = !uiState.isSubmitting,
                        )
                    }

                    Text(
                        text = "截图和日志信息都是可选的，后续接入真实能力后这里可以继续扩展。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    OutlinedButton(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        shape = RoundedCornerShape(20.dp),
                    ) {
                        Text("添加截图（可选，待实现）")
                    }
                }
            }

            // Disabled during submission, so repeated taps do not call submitFeedback again until
            // the state leaves submitting.
            Button(
                onClick = viewModel::submitFeedback,
                enabled = !uiState.isSubmitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(20.dp),
            ) {
                // A spinner replaces the label while submitting. The fixed height set above keeps
                // the button's size unchanged.
                if (uiState.isSubmitting) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                } else {
                    Text("提交反馈")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }

    // Composed as a sibling of the form sheet, so it opens as its own modal on top rather than
    // inside the scrolling column.
    if (showTypeSelectionSheet) {
        // Both lists are built from FeedbackTypeOptions in the same order, so the display text at
        // index i matches the key at index i; "Bug · …" pairs with "bug". Choosing an option
        // writes the key to the view model and closes the picker.
        ActionSelectionBottomSheet(
            title = "选择反馈类型",
            options = FeedbackTypeOptions.map { "${it.label} · ${it.description}" },
            optionValues = FeedbackTypeOptions.map { it.value },
            selectedValue = uiState.draft.feedbackType,
            onDismiss = { showTypeSelectionSheet = false },
            onSelected = { value ->
                viewModel.updateFeedbackType(value)
                showTypeSelectionSheet = false
            },
        )
    }
}

/**
 * Display-only row that shows the current type and forwards taps. It holds no state of its own.
 */
@Composable
private fun FeedbackTypeField(
    selectedType: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.CardBackground,
    ) {
        // clickable comes before padding, so the whole padded row responds to taps, not just the
        // text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the remaining width, keeping the arrow at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = resolveFeedbackTypeLabel(selectedType),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "点击选择反馈类型",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
