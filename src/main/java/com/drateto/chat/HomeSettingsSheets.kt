/*
 * Drives the home tab's settings sheets from local visibility flags plus preference flows
 * collected as state. The root sheet is laid out by HomeRootSettingsSheetBody, whose callbacks
 * only flip these flags or set the chosen section. A non-null section opens the detail sheet,
 * which can in turn raise the chat-style and chat-cleanup sub-sheets declared outside it. The
 * feedback, support, guide, clear-cache and logout sheets and dialogs are handed to
 * SharedSettingsSheets, along with the two actions they confirm.
 */
package com.drateto.chat

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The home tab's settings: the root sheet (account, sections, other actions) and, for a chosen
 * section, its detail sheet; plus the sheets and dialogs those rows open.
 */
@Composable
internal fun HomeSettingsSheets(
    appPreferences: AppPreferences,
    accountSessionManager: AccountSessionManager,
    snackbarHostState: SnackbarHostState,
    showRootSheet: MutableState<Boolean>,
    showLoginSheet: MutableState<Boolean>,
    showMembershipSheet: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no detail sheet is open. The root body's onOpenSection sets it, and dismissing
    // the detail sheet resets it to null.
    val section = remember { mutableStateOf<HomeSettingsSection?>(null) }
    val showFeedbackSheet = remember { mutableStateOf(false) }
    val showSupportSheet = remember { mutableStateOf(false) }
    val showVipExpireSheet = remember { mutableStateOf(false) }
    val showExperienceGuideSheet = remember { mutableStateOf(false) }
    val showClearCacheDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showAppSelectionSheet = remember { mutableStateOf(false) }
    // Until each flow emits, these initial values apply, so the first frame shows a guest, free
    // account with an empty identifier and a zero expiry.
    val isLoggedIn = appPreferences.isLoggedIn.collectAsState(false)
    val isVip = appPreferences.isVip.collectAsState(false)
    val identifier = appPreferences.accountIdentifier.collectAsState("")
    val vipExpireTime = appPreferences.vipExpireTime.collectAsState(0L)
    val latestVersionCode = appPreferences.latestVersionCode.collectAsState(0)
    // The tag appears only when the stored latest version code is above this build's code. For
    // example, a stored 12 against a build of 11 gives the label, while 11 against 11, or the
    // initial 0, gives an empty string.
    val aboutTagLabel = if (latestVersionCode.value > BuildConfig.VERSION_CODE) "有新版本" else ""
    // The arguments are positional: login status, entitlement, identifier, then VIP expiry time.
    // The state is rebuilt on every recomposition from the collected values.
    val accountUiState = HomeAccountUiState(
        if (isLoggedIn.value) HomeAccountStatus.LoggedIn else HomeAccountStatus.Guest,
        if (isVip.value) HomeEntitlementStatus.Vip else HomeEntitlementStatus.Free,
        identifier.value, vipExpireTime.value
    )

    if (showRootSheet.value) {
        // Dismissing only hides the root sheet. Flags that its rows already set stay set, so
        // sheets opened from it remain visible.
        ModalBottomSheet(onDismissRequest = { showRootSheet.value = false }, containerColor = Color.SheetBackground) {
            // with() puts the body in scope so its ColumnScope.Content extension can be called
            // inside the sheet's column. The lambdas, in constructor order, open login, the VIP
            // expiry sheet, membership and feedback, set the section, and open the clear-cache and
            // logout dialogs.
            with(
                HomeRootSettingsSheetBody(
                    rememberScrollState(), { showRootSheet.value = false }, accountUiState,
                    { showLoginSheet.value = true }, { showVipExpireSheet.value = true }, { showMembershipSheet.value = true },
                    aboutTagLabel, context, { showFeedbackSheet.value = true }, { section.value = it },
                    { showClearCacheDialog.value = true }, { showLogoutDialog.value = true }, showExperienceGuideSheet, showSupportSheet
                )
            ) { Content() }
        }
    }
    // These are remembered at function level rather than inside the section block, so the
    // sub-sheets below keep their state whether or not the detail sheet is showing.
    val showChatStyleSubSheet = remember { mutableStateOf(false) }
    val showChatCleanupSubSheet = remember { mutableStateOf(false) }
    // Everything remembered in this block leaves composition when section returns to null, so the
    // VIP card flag, its trigger key and the app previews start fresh each time a section is
    // reopened.
    section.value?.let { current ->
        val allowedPackages = appPreferences.allowedPackages.collectAsState(emptySet())
        val selectedAppPreviews = remember { mutableStateOf(emptyList<HomeSelectedAppPreview>()) }
        // Reruns whenever the collected package set changes, first with the empty initial set and
        // again after the flow emits.
        LaunchedEffect(allowedPackages.value) { selectedAppPreviews.value = loadSelectedAppPreviews(context, allowedPackages.value) }
        val showVipCard = remember { mutableStateOf(false) }
        val vipCardTriggerKey = remember { mutableLongStateOf(0L) }
        val (isOverlayGranted, isAccessibilityGranted) = rememberPermissionGrants(context)
        ModalBottomSheet(onDismissRequest = { section.value = null }, containerColor = Color.SheetBackground) {
            // The VIP callback increments the trigger key as well as setting the flag, so a second
            // request while the card is already shown still changes a value (0, then 1, then 2).
            // The trailing (this) runs the returned content in the sheet's ColumnScope.
            HomeDetailSettingsSheetContent(
                rememberScrollState(), { scope.launch { snackbarHostState.showSnackbar("开通会员后可用") } }, showVipCard, current,
                { section.value = null }, appPreferences, { showVipCard.value = true; vipCardTriggerKey.longValue++ }, scope,
                appPreferences.userGender.collectAsState(""), showChatStyleSubSheet, showChatCleanupSubSheet,
                isOverlayGranted, isAccessibilityGranted, context,
                appPreferences.floatingBallDisplayMode.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_DISPLAY_MODE),
                appPreferences.floatingBallSize.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_SIZE),
                appPreferences.floatingBallAlpha.collectAsState(AppPreferences.DEFAULT_FLOATING_BALL_ALPHA),
                appPreferences.minimizedFloatingBallAlpha.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_ALPHA),
                appPreferences.minimizedFloatingBallWidth.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_WIDTH),
                appPreferences.minimizedFloatingBallHeight.collectAsState(AppPreferences.DEFAULT_MINIMIZED_FLOATING_BALL_HEIGHT),
                selectedAppPreviews, showAppSelectionSheet, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, latestVersionCode,
                appPreferences.latestVersionName.collectAsState(""), appPreferences.updateDownloadUrl.collectAsState(""),
                appPreferences.apiBaseUrlMode.collectAsState(0), appPreferences.customApiBaseUrls.collectAsState(emptyList()),
                appPreferences.customApiBaseUrl.collectAsState(""), remember { mutableStateOf("") }, remember { mutableStateOf("1") },
                vipCardTriggerKey
            )(this)
        }
    }
    // Tapping the auto row launches chatStyleAutoMode. The radio shows as selected while the mode
    // equals "AUTO", which is also the value used before the flow emits.
    if (showChatStyleSubSheet.value) {
        ModalBottomSheet(onDismissRequest = { showChatStyleSubSheet.value = false }, containerColor = Color.SheetBackground) {
            val chatStyleMode = appPreferences.chatStyleMode.collectAsState("AUTO")
            HomeSheetHeader("聊天风格", { showChatStyleSubSheet.value = false })
            Row(
                Modifier.fillMaxWidth().clickable { scope.launch { chatStyleAutoMode(appPreferences) } }.padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                Text("自动判断", color = Color.White, fontSize = 15.sp)
                RadioSelectionIndicator(chatStyleMode.value == "AUTO")
            }
            ChatStyleFixedStageRows(scope, appPreferences, chatStyleMode, appPreferences.chatStyleFixedStage.collectAsState(""))
        }
    }
    if (showChatCleanupSubSheet.value) {
        ModalBottomSheet(onDismissRequest = { showChatCleanupSubSheet.value = false }, containerColor = Color.SheetBackground) {
            HomeSheetHeader("聊天记录清理", { showChatCleanupSubSheet.value = false })
            ChatCleanupOptionsContent(
                scope, appPreferences, appPreferences.chatCleanupMode.collectAsState(AppPreferences.DEFAULT_CHAT_CLEANUP_MODE),
                appPreferences.chatCleanupOption.collectAsState(AppPreferences.DEFAULT_CHAT_CLEANUP_OPTION)
            )()
        }
    }
    // Opened from the account card's action button.
    if (showVipExpireSheet.value) {
        MembershipSheet(true, { showVipExpireSheet.value = false }, showSupportSheet, isVip)
    }
    if (showAppSelectionSheet.value) {
        // The Unit key runs this once per entry into composition. Resetting the flag removes the
        // block, so the next time the flag becomes true the activity is started again.
        LaunchedEffect(Unit) {
            context.startActivity(Intent(context, AppSelectionActivity::class.java))
            showAppSelectionSheet.value = false
        }
    }
    // Clearing the cache and logging out run only through these two callbacks, and each receives
    // its dialog flag.
    SharedSettingsSheets(
        appPreferences, snackbarHostState, showFeedbackSheet, showSupportSheet, showExperienceGuideSheet,
        showClearCacheDialog, showLogoutDialog,
        { clearCacheAndRestartFromHome(context, appPreferences, showClearCacheDialog) },
        { logoutFromHome(accountSessionManager, snackbarHostState, showLogoutDialog) },
    )
}
