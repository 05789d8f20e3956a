/*
 * Shows an app-update bottom sheet whose body is drawn in Compose inside a Material
 * BottomSheetDialog that is forced to open fully expanded. Forcing comes from two sources: the
 * fragment argument written by show() and the stored forceUpdate preference. Either source locks
 * the sheet against back, outside taps and dragging, and hides both close controls. The content
 * reads version info from AppPreferences and polls AppUpdateManager for a download snapshot. That
 * snapshot's status picks the primary action and the button state, and the button then starts a
 * download or an install. AppUpdateActionButton draws the progress fill and the success animation
 * on top of that state.
 */
package com.drateto.chat

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Compose sheet for app updates; when force update is set, the user cannot cancel, drag or tap outside to dismiss it. */
class AppUpdateBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the dialog is built, so a forced update makes the fragment non-cancelable
        // from the start and the back key cannot close it.
        isCancelable = !forceUpdateOverride
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the fragment's own theme so the sheet picks up whatever style the fragment was
        // given.
        val dialog = BottomSheetDialog(requireContext(), theme)
        // Outside taps close the sheet only when the argument does not force the update; the
        // stored preference tightens this later in the content's effect.
        dialog.setCanceledOnTouchOutside(!forceUpdateOverride)
        // The sheet frame and its behavior are looked up when the dialog is shown; if the frame
        // cannot be found, the listener returns and the default behavior stays.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            val sheetFrame = bottomSheetDialog
                ?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return@setOnShowListener
            val behavior = BottomSheetBehavior.from(sheetFrame)
            // Opening expanded and skipping the collapsed state means the sheet never rests at a
            // half-height peek; a downward drag goes straight toward hidden.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            // Uses isCancelable as it stands when the sheet is shown, so a value already lowered
            // by the preference effect also disables dragging.
            behavior.isDraggable = !forceUpdateOverride && isCancelable
            // Clears the frame's own background so only the Compose Surface colors the sheet.
            sheetFrame.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        return ComposeView(ctx).apply {
            // Ties the composition to the fragment view's lifecycle, so it is disposed when that
            // view is destroyed rather than when the ComposeView detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Starts from false until the preference flow emits, so a stored force flag takes
                // effect one emission after the view appears.
                val storedForceUpdate by remember { AppPreferences(ctx) }.forceUpdate
                    .collectAsStateWithLifecycle(initialValue = false)
                // Re-runs whenever the stored flag changes but acts only on true, so a later false
                // never makes the sheet cancelable again.
                LaunchedEffect(storedForceUpdate) {
                    if (storedForceUpdate) {
                        isCancelable = false
                        dialog?.setCanceledOnTouchOutside(false)
                        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = false
                    }
                }
                // A dark scheme fixed to the sheet's palette, independent of the app's theme.
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = UpdateAccent,
                        onPrimary = Color.White,
                        background = UpdateSheetBackground,
                        surface = UpdateSheetBackground,
                        onSurface = UpdatePrimaryText,
                        onSurfaceVariant = UpdateSecondaryText,
                        error = Color(0xFFFF8C93),
                        outline = Color.White.copy(alpha = 0.16f),
                        surfaceContainerLow = UpdateCardBackground
                    )
                ) {
                    // Passes only the argument flag; the content merges it with the stored
                    // preference itself.
                    AppUpdateBottomSheetContent(
                        forceUpdate = forceUpdateOverride,
                        onDismiss = { dismissAllowingStateLoss() }
                    )
                }
            }
        }
    }

    /**
     * Read afresh from arguments on each access; missing arguments yield false.
     */
    private val forceUpdateOverride: Boolean
        get() = arguments?.getBoolean(ARG_FORCE_UPDATE) ?: false

    companion object {
        private const val ARG_FORCE_UPDATE = "arg_force_update"

        fun show(fragmentManager: FragmentManager, forceUpdate: Boolean = false) {
            // At most one sheet is added under this tag; a call while one is already attached does
            // nothing.
            if (fragmentManager.findFragmentByTag("AppUpdateBottomSheet") != null) return
            AppUpdateBottomSheetDialogFragment().apply {
                // The flag travels in the arguments Bundle, so a recreated fragment reads the same
                // value in onCreate and onCreateDialog.
                arguments = Bundle().apply {
                    putBoolean(ARG_FORCE_UPDATE, forceUpdate)
                }
            }.show(fragmentManager, "AppUpdateBottomSheet")
        }

    }
}

/**
 * Tag shared by every Log.d call in this file.
 */
private const val APP_UPDATE_LOG_TAG = "AppUpdateBottomSheet"
private const val APP_UPDATE_SHEET_TAG = "AppUpdateBottomSheet"

/**
 * Sheet and card backgrounds reuse the shared Color.SheetBackground and Color.CardBackground
 * values.
 */
private val UpdateSheetBackground = Color.SheetBackground
private val UpdateCardBackground = Color.CardBackground
/**
 * Internal rather than private, so other files in the module can use the sheet's text colors.
 */
internal val UpdatePrimaryText = Color(0xFFF6F4F8)
internal val UpdateSecondaryText = Color(0xB3F6F4F8)
private val UpdateAccent = Color(0xFF8B63F1)
/**
 * Start and end of the gradient that fills the action button and its progress bar.
 */
private val UpdateAccentStart = Color(0xFF6D46D9)
private val UpdateAccentEnd = Color(0xFF8B63F1)
/**
 * Start and end of the dimmer gradient drawn behind the progress fill and on disabled buttons.
 */
private val UpdateAccentTrackStart = Color(0xFF47327D)
private val UpdateAccentTrackEnd = Color(0xFF5A42A0)

/**
 * Works from any Context; if no FragmentActivity can be reached through it, nothing is shown.
 */
fun Context.showAppUpdateBottomSheet(forceUpdate: Boolean = false) {
    val activity = findFragmentActivity() ?: return
    AppUpdateBottomSheetDialogFragment.show(activity.supportFragmentManager, forceUpdate)
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches a FragmentActivity, or
 * returns null at the first context that is neither.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context = this
    while (true) {
        when (current) {
            is FragmentActivity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
}

@Composable
private fun AppUpdateBottomSheetContent(
    forceUpdate: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Both helpers are keyed on the context, so they are recreated only if the composition's
    // context changes.
    val preferences = remember(context) { AppPreferences(context) }
    val updateManager = remember(context) { AppUpdateManager(context) }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // These initial values hold until the preferences emit. For example, latestVersionCode is 0 at
    // first, so the polling effect reports the up-to-date failure once, then re-runs when the real
    // code arrives.
    val latestVersionCode by preferences.latestVersionCode.collectAsStateWithLifecycle(initialValue = 0)
    val latestVersionName by preferences.latestVersionName.collectAsStateWithLifecycle(initialValue = "")
    val updateDownloadUrl by preferences.updateDownloadUrl.collectAsStateWithLifecycle(initialValue = "")
    val changelog by preferences.changelog.collectAsStateWithLifecycle(initialValue = "")
    val preferenceForceUpdate by preferences.forceUpdate.collectAsStateWithLifecycle(initialValue = false)
    // Read once per context. Any lookup failure yields 0, which makes every positive remote
    // version code count as newer.
    val currentVersionCode = remember(context) {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (_: Exception) {
            0
        }
    }
    // Keyed on all five preference values so a new VersionInfo appears only when one of them
    // changes.
    val versionInfo = remember(
        latestVersionCode,
        latestVersionName,
        updateDownloadUrl,
        changelog,
        preferenceForceUpdate
    ) {
        VersionInfo(
            latestVersionCode = latestVersionCode,
            latestVersionName = latestVersionName,
            force = preferenceForceUpdate,
            0,
            downloadUrl = updateDownloadUrl,
            changelog = changelog
        )
    }
    // Either the fragment argument or the stored preference forces the update, and forcing hides
    // both close controls below.
    val isForceUpdate = forceUpdate || preferenceForceUpdate
    // Rebuilt together with the polling effect when the version code or download URL changes, so a
    // stale status from the previous package never carries over.
    val updateSnapshot = remember(versionInfo.latestVersionCode, versionInfo.downloadUrl) {
        mutableStateOf(
            AppUpdateSnapshot(status = AppUpdateStatus.Idle)
        )
    }
    // Unkeyed, so a pending dialog or an inline error survives a change of version info.
    val installPermissionDialogVisible = remember { mutableStateOf(false) }
    val inlineErrorMessage = remember { mutableStateOf<String?>(null) }

    // 原样输出接口返回的版本号和下载地址。
    LaunchedEffect(versionInfo.latestVersionCode, versionInfo.latestVersionName, versionInfo.downloadUrl) {
        Log.d(
            APP_UPDATE_LOG_TAG,
            "loaded version info: versionCode=${versionInfo.latestVersionCode}, versionName=${versionInfo.latestVersionName}, downloadUrl=${versionInfo.downloadUrl}"
        )
    }

    // 每次接口返回的安装包不同或远端版本变化后，都从头开始读取下载状态。
    // 下载中或等待中时每 180ms 轮询一次，其余情况每 900ms 一次。
    LaunchedEffect(versionInfo.latestVersionCode, versionInfo.downloadUrl) {
        // Worked example: with currentVersionCode 42, a remote code of 42 or 0 ends here with a
        // Failed status and no polling, while 43 falls through to the loop.
        if (versionInfo.latestVersionCode <= 0 || versionInfo.latestVersionCode <= currentVersionCode) {
            updateSnapshot.value = AppUpdateSnapshot(
                status = AppUpdateStatus.Failed("当前已是最新版本")
            )
            return@LaunchedEffect
        }
        // Runs until a key change or leaving composition cancels the effect; delay is the point
        // where cancellation takes hold.
        while (true) {
            // Each poll replaces the whole snapshot, so no field from an earlier poll lingers.
            updateSnapshot.value = updateManager.querySnapshot(versionInfo)
            val nextDelay = if (
                updateSnapshot.value.status is AppUpdateStatus.Downloading ||
                updateSnapshot.value.status is AppUpdateStatus.Pending
            ) {
                180L
            } else {
                900L
            }
            delay(nextDelay)
        }
    }

    // 把最新的下载进度也单独打印出来。
    LaunchedEffect(updateSnapshot.value.status, updateSnapshot.value.progressPercent, updateSnapshot.value.downloadId) {
        // Reads the state itself, so the byte counts logged are whatever the latest poll stored; a
        // change in bytes alone does not trigger a log.
        val currentSnapshot = updateSnapshot.value
        Log.d(
            APP_UPDATE_LOG_TAG,
            "snapshot updated: status=${currentSnapshot.status}, progress=${currentSnapshot.progressPercent}, downloadedBytes=${currentSnapshot.downloadedBytes}, totalBytes=${currentSnapshot.totalBytes}, downloadId=${currentSnapshot.downloadId}"
        )
    }

    // Recomputed on every recomposition from the current status and URL; the click lambda below
    // uses this value.
    val primaryAction = resolvePrimaryAction(
        status = updateSnapshot.value.status,
        downloadUrl = versionInfo.downloadUrl
    )
    val primaryButtonState = buildUpdateButtonUiState(
        status = updateSnapshot.value.status,
        progressPercent = updateSnapshot.value.progressPercent,
        downloadUrl = versionInfo.downloadUrl
    )
    // A non-null inline error replaces the status-derived text until the next click clears it.
    val statusText = inlineErrorMessage.value ?: buildUpdateStatusText(
        status = updateSnapshot.value.status,
        downloadedBytes = updateSnapshot.value.downloadedBytes,
        totalBytes = updateSnapshot.value.totalBytes,
        hasDownloadUrl = updateDownloadUrl.isNotBlank()
    )

    // The install path receives this flag's state and can raise it when installing needs the
    // system permission.
    if (installPermissionDialogVisible.value) {
        // Confirming closes the dialog before opening the system unknown-sources settings, so the
        // dialog is not shown again on return.
        AlertDialog(
            onDismissRequest = { installPermissionDialogVisible.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        installPermissionDialogVisible.value = false
                        updateManager.openUnknownSourcesSettings()
                    }
                ) {
                    Text("去开启")
                }
            },
            dismissButton = {
                TextButton(onClick = { installPermissionDialogVisible.value = false }) {
                    Text("稍后再说")
                }
            },
            title = {
                Text("需要允许安装未知应用")
            },
            text = {
                Text("当前版本可直接在应用内下载安装包。为了让安装器正常弹出，请先在系统设置里允许本应用安装更新。")
            }
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // Vertical scrolling keeps a long changelog reachable, and navigation-bar padding keeps
        // the buttons clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "版本更新说明",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "发现新版本 ${latestVersionName.ifBlank { latestVersionCode.toString() }}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The top close control appears only when neither source forces the update.
                if (!isForceUpdate) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable(onClick = onDismiss)
                            .padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        MaterialSymbolIcon(
                            symbol = "close",
                            contentDescription = "关闭"
                        )
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = UpdateCardBackground)
            ) {
                // Receives the snapshot state object itself rather than its current value.
                AppUpdateMessageColumn(
                    isForceUpdate = isForceUpdate,
                    statusText = statusText,
                    snapshot = updateSnapshot
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = UpdateCardBackground)
            ) {
                // Wraps the current changelog in a State for AppUpdateChangelogColumn.
                AppUpdateChangelogColumn(changelog = rememberUpdatedState(changelog))
            }

            AppUpdateActionButton(
                state = primaryButtonState,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    inlineErrorMessage.value = null
                    val currentStatus = updateSnapshot.value.status
                    val progressPercent = updateSnapshot.value.progressPercent
                    Log.d(
                        APP_UPDATE_LOG_TAG,
                        "primary button clicked: action=$primaryAction, status=$currentStatus, progress=$progressPercent, downloadUrl=${versionInfo.downloadUrl}"
                    )
                    when (primaryAction) {
                        // Download and Retry share one path; the coroutine runs in the
                        // composition's scope and is cancelled if the sheet leaves composition.
                        AppUpdatePrimaryAction.Download,
                        AppUpdatePrimaryAction.Retry -> {
                            coroutineScope.launch {
                                startUpdateDownload(
                                    manager = updateManager,
                                    info = versionInfo,
                                    inlineErrorMessage = inlineErrorMessage
                                )
                            }
                        }

                        AppUpdatePrimaryAction.Install -> {
                            // The file is read at click time; if it is missing, an inline error is
                            // set and the lambda returns without launching an install.
                            val localFile = updateSnapshot.value.localFile
                            if (localFile == null) {
                                inlineErrorMessage.value = "安装包不存在，请重新下载"
                                return@AppUpdateActionButton
                            }
                            coroutineScope.launch {
                                installUpdateApk(
                                    manager = updateManager,
                                    file = localFile,
                                    installPermissionDialogVisible = installPermissionDialogVisible,
                                    inlineErrorMessage = inlineErrorMessage
                                )
                            }
                        }

                        // Clicks in these states do nothing, matching a button that is shown busy
                        // or unavailable.
                        AppUpdatePrimaryAction.InProgress,
                        AppUpdatePrimaryAction.Unavailable -> Unit
                    }
                }
            )

            // The secondary close button follows the same force rule as the top close control.
            if (!isForceUpdate) {
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss
                ) {
                    Text("稍后再说")
                }
            }
        }
    }
}

@Composable
private fun AppUpdateActionButton(
    state: AppUpdateButtonUiState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state drives the scale animation below instead of a ripple.
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(999.dp)
    val fillBrush = Brush.horizontalGradient(
        colors = listOf(UpdateAccentStart, UpdateAccentEnd)
    )
    val trackBrush = Brush.horizontalGradient(
        colors = listOf(UpdateAccentTrackStart, UpdateAccentTrackEnd)
    )
    // Converts a percent to a clamped fraction; for example, 45 becomes 0.45 and 150 is capped at
    // 1.
    val progress = animateFloatAsState(
        targetValue = (state.progressPercent / 100f).coerceIn(0f, 1f),
        animationSpec = tween(
            durationMillis = 900,
            easing = CubicBezierEasing(0.2f, 0.88f, 0.22f, 1f)
        ),
        label = "update_button_progress"
    )
    // The button shrinks while pressed, but only when it is enabled.
    val buttonScale = animateFloatAsState(
        targetValue = if (pressed && state.enabled) 0.988f else 1f,
        animationSpec = tween(durationMillis = 160),
        label = "update_button_scale"
    )
    // 状态变化时按 1.2 -> 0.98 -> 1 的关键帧播放缩放动画。
    val successScale = animateFloatAsState(
        targetValue = if (state.isSuccess) 1f else 0.92f,
        animationSpec = keyframes {
            durationMillis = 360
            1.2f at 0 using CubicBezierEasing(0.18f, 0.92f, 0.35f, 1f)
            0.98f at 220
            1f at 360
        },
        label = "update_success_scale"
    )
    // 进入成功态时模糊半径从 18dp 平滑降到 0。
    val successBlur = animateFloatAsState(
        targetValue = if (state.isSuccess) 0f else 18f,
        animationSpec = tween(
            durationMillis = 300,
            easing = FastOutSlowInEasing
        ),
        label = "update_success_blur"
    )
    // 进入成功态时内容透明度从 0 过渡到 1。
    val successAlpha = animateFloatAsState(
        targetValue = if (state.isSuccess) 1f else 0f,
        animationSpec = tween(
            durationMillis = 120,
            easing = LinearOutSlowInEasing
        ),
        label = "update_success_alpha"
    )
    val contentColor = Color.White
    // The border is brighter when the button is enabled or in its success state, and fainter
    // otherwise.
    val trackBorder = contentColor.copy(alpha = if (state.enabled || state.isSuccess) 0.26f else 0.12f)
    val filledWidth = (progress.value)
    // Only 1 to 99 counts as mid-download, so 0 and 100 draw no partial bar; for example, 37 shows
    // the track with a fill that animates toward 37 percent width.
    val inProgressDuringDownload = state.progressPercent in 1..99

    Box(
        modifier = modifier
            .height(60.dp)
            .scale(buttonScale.value)
            .clip(shape)
            .border(width = 1.dp, color = trackBorder, shape = shape)
            .background(if (inProgressDuringDownload || (!state.enabled && !state.isSuccess)) trackBrush else fillBrush)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = state.enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        if (inProgressDuringDownload) {
            // The extra clip keeps the fill's square right edge inside the pill outline.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(shape)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(filledWidth)
                        .fillMaxHeight()
                        .background(fillBrush)
                )
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 20.dp)
                .graphicsLayer {
                    // Outside the success state the label stays at full size and opacity, because
                    // successAlpha targets 0 there.
                    scaleX = if (state.isSuccess) successScale.value else 1f
                    scaleY = if (state.isSuccess) successScale.value else 1f
                    this.alpha = if (state.isSuccess) successAlpha.value else 1f
                }
                .blur(if (state.isSuccess) successBlur.value.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The check icon and its spacer appear only in the success state.
            if (state.isSuccess) {
                MaterialSymbolIcon(
                    symbol = "check_circle",
                    color = Color.White,
                    size = 20.sp,
                    fill = 1f
                )
                Spacer(modifier = Modifier.size(8.dp))
            }
            Text(
                text = state.label,
                color = if (state.enabled || state.isSuccess) contentColor else contentColor.copy(alpha = 0.84f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
