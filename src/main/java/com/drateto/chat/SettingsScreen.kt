/*
 * Hosts the settings UI. It collects account, VIP, update, floating-ball and API preferences as
 * Compose state and passes them to SettingsScreenContent, along with one MutableState flag per
 * sheet or dialog for the content to raise. After the Scaffold, each raised flag composes its
 * sheet or dialog over the screen, and dismissing it lowers the flag again. SharedSettingsSheets
 * holds the sheets common to both entries and runs the clear-cache and logout actions passed in.
 */
package com.drateto.chat

import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The settings screen of SettingsActivity and SettingsFragment: gathers the preferences that
 * SettingsScreenContent shows and hosts the sheets and dialogs its rows open.
 */
@Composable
fun SettingsScreen(appPreferences: AppPreferences, accountSessionManager: AccountSessionManager, onClose: () -> Unit) {
    val context = LocalContext.current
    // Outside a ComponentActivity nothing is composed at all.
    val activity = context as? ComponentActivity ?: return
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val isLoggedIn = appPreferences.isLoggedIn.collectAsState(false)
    val identifier = appPreferences.accountIdentifier.collectAsState("")
    val isVip = appPreferences.isVip.collectAsState(false)
    val vipExpireTime = appPreferences.vipExpireTime.collectAsState(0L)
    // Rebuilt on each recomposition from four collected values. An empty identifier and a 0 expiry
    // hold until the flows emit.
    val accountUiState = AccountUiState(
        if (isLoggedIn.value) AccountStatus.LoggedIn else AccountStatus.Guest,
        if (isVip.value) EntitlementStatus.Vip else EntitlementStatus.Free,
        identifier.value, vipExpireTime.value
    )
    // The default 0 keeps the tag off until a stored code is known. For example, stored 42 against
    // VERSION_CODE 40 shows 有新版本, while an equal or lower code gives an empty tag.
    val latestVersionCode = appPreferences.latestVersionCode.collectAsState(0)
    val allowedPackages = appPreferences.allowedPackages.collectAsState(emptySet())
    val selectedAppPreviews = remember { mutableStateOf(emptyList<SelectedAppPreview>()) }
    // Re-runs whenever the allowed package set changes, cancelling any load still in progress. The
    // preview list stays empty until the first load finishes.
    LaunchedEffect(allowedPackages.value) { selectedAppPreviews.value = loadSelectedAppPreviews(context, allowedPackages) }
    // Null means the top-level list. Any other section puts its title in the top bar and makes the
    // close button step back to the list instead of calling onClose.
    val currentSection = remember { mutableStateOf<SettingsSection?>(null) }
    val showLoginSheet = remember { mutableStateOf(false) }
    val showVipExpireSheet = remember { mutableStateOf(false) }
    val showMembershipSheet = remember { mutableStateOf(false) }
    val showExperienceGuideSheet = remember { mutableStateOf(false) }
    val showSupportSheet = remember { mutableStateOf(false) }
    val showFeedbackSheet = remember { mutableStateOf(false) }
    val showClearCacheDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showAppSelectionSheet = remember { mutableStateOf(false) }
    val (isOverlayGranted, isAccessibilityGranted) = rememberPermissionGrants(context)
    // Starts at 0 and is shared with the content. The VIP-locked lambda passed below runs
    // shakeVipOffset on it, then shows the 开通会员后可用 snackbar in the same coroutine.
    val vipShakeOffset = remember { Animatable(0f) }

    Scaffold(
        containerColor = Color.SheetBackground,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (currentSection.value != null) currentSection.value = null else onClose() }) {
                    Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White)
                }
                Text(currentSection.value?.title ?: "设置", color = Color.White, fontSize = 18.sp)
            }
        }
    ) { padding ->
        SettingsScreenContent(
            padding, activity, scope, accountUiState,
            if (latestVersionCode.value > BuildConfig.VERSION_CODE) "有新版本" else "", context, BuildConfig.VERSION_NAME,
            appPreferences.userGender.collectAsState(""), appPreferences,
            appPreferences.omitPeriod.collectAsState(false), appPreferences.replacePunctuationWithSpace.collectAsState(false),
            isVip, vipExpireTime, appPreferences.aiMemoryEnabled.collectAsState(false),
            { scope.launch { shakeVipOffset(vipShakeOffset); snackbarHostState.showSnackbar("开通会员后可用") } }, vipShakeOffset,
            appPreferences.floatingBallDisplayMode.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_DISPLAY_MODE),
            appPreferences.floatingBallSize.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_SIZE),
            appPreferences.floatingBallAlpha.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_ALPHA),
            appPreferences.minimizedFloatingBallAlpha.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_ALPHA),
            appPreferences.minimizedFloatingBallWidth.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH),
            appPreferences.minimizedFloatingBallHeight.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_HEIGHT),
            latestVersionCode, BuildConfig.VERSION_CODE, appPreferences.latestVersionName.collectAsState(""),
            appPreferences.updateDownloadUrl.collectAsState(""), appPreferences.apiBaseUrlMode.collectAsState(0),
            appPreferences.customApiBaseUrls.collectAsState(emptyList()), appPreferences.customApiBaseUrl.collectAsState(""),
            currentSection, snackbarHostState, showLoginSheet, showVipExpireSheet, showMembershipSheet,
            showExperienceGuideSheet, showSupportSheet, showFeedbackSheet, showClearCacheDialog, showLogoutDialog,
            isOverlayGranted, isAccessibilityGranted, selectedAppPreviews, showAppSelectionSheet,
            remember { mutableStateOf("") }, remember { mutableStateOf("1") },
        )
    }

    if (showLoginSheet.value) {
        // Both the dismiss callback and the completion callback lower the flag.
        LoginBottomSheet(accountSessionManager, snackbarHostState, onDismiss = { showLoginSheet.value = false }) { showLoginSheet.value = false }
    }
    // One sheet serves both flags. The first argument tells it whether the expiry entry opened it,
    // and closing lowers both flags so neither can reopen it.
    if (showMembershipSheet.value || showVipExpireSheet.value) {
        val close = { showMembershipSheet.value = false; showVipExpireSheet.value = false }
        MembershipSheet(showVipExpireSheet.value, close, showSupportSheet, isVip)
    }
    if (showAppSelectionSheet.value) AppSelectionBottomSheet(appPreferences) { showAppSelectionSheet.value = false }
    // The clear-cache and logout actions receive their own dialog flags, so closing those dialogs
    // is left to them.
    SharedSettingsSheets(
        appPreferences, snackbarHostState, showFeedbackSheet, showSupportSheet, showExperienceGuideSheet,
        showClearCacheDialog, showLogoutDialog,
        { confirmClearCache(context, appPreferences, showClearCacheDialog) },
        { logoutAndNotify(accountSessionManager, snackbarHostState, showLogoutDialog) },
    )
}

/**
 * The sheets and confirmations that both settings entries open alike: feedback, support, the
 * experience guide, clear cache and logout (each entry passes its own clear-cache and logout action).
 */
@Composable
internal fun SharedSettingsSheets(
    appPreferences: AppPreferences,
    snackbarHostState: SnackbarHostState,
    showFeedbackSheet: MutableState<Boolean>,
    showSupportSheet: MutableState<Boolean>,
    showExperienceGuideSheet: MutableState<Boolean>,
    showClearCacheDialog: MutableState<Boolean>,
    showLogoutDialog: MutableState<Boolean>,
    onClearCache: suspend () -> Unit,
    onLogout: suspend () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A submitted result closes the sheet first, then shows the returned message as a snackbar.
    if (showFeedbackSheet.value) {
        FeedbackBottomSheet(onDismiss = { showFeedbackSheet.value = false }) { message ->
            showFeedbackSheet.value = false
            scope.launch { snackbarHostState.showSnackbar(message) }
        }
    }
    if (showSupportSheet.value) {
        ModalBottomSheet(onDismissRequest = { showSupportSheet.value = false }, containerColor = Color.SheetBackground) {
            // A fresh null state is remembered each time the sheet enters composition.
            SupportContactContent({ showSupportSheet.value = false }, SUPPORT_WECHAT, context, remember { mutableStateOf(null) }, appPreferences.deviceId)
        }
    }
    if (showExperienceGuideSheet.value) {
        // No sheet is drawn here. The effect starts ExperienceGuideActivity once, then lowers the
        // flag, which removes the effect, so the next raise starts the activity again.
        LaunchedEffect(Unit) {
            context.startActivity(ExperienceGuideActivity.createIntent(context, useSavedGender = true))
            showExperienceGuideSheet.value = false
        }
    }
    // Confirm only launches onClearCache. The dialog stays up until that action lowers the flag or
    // the user dismisses it.
    if (showClearCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog.value = false },
            title = { Text("清除缓存并重启？") },
            text = { Text("所有本地记录和设置都会被清除。") },
            confirmButton = { TextButton(onClick = { scope.launch { onClearCache() } }) { Text("清除") } },
            dismissButton = { TextButton(onClick = { showClearCacheDialog.value = false }) { SettingsActivityLambda9(this) } }
        )
    }
    // As with clear cache, confirm only launches onLogout and leaves lowering the flag to that
    // action.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("退出登录？") },
            confirmButton = { TextButton(onClick = { scope.launch { onLogout() } }) { SettingsActivityLambda8(this) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { SettingsActivityLambda9(this) } }
        )
    }
}

/** The support WeChat id the support sheet shows. */
internal const val SUPPORT_WECHAT = "drateto_support"
