package com.drateto.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home tab: notices, feature guides and the history of analysed chats (home-history records
 * merged with the database's chat history), with search, time range, bar chart and batch delete.
 * It hosts the login, membership and upload-guide sheets that the fragment's states open.
 */
@Composable
internal fun HomeHistoryScreen(
    appPreferences: AppPreferences,
    searchQueryState: MutableState<String>,
    uploadGuideSheetState: MutableState<Boolean>,
    showMembershipSheetState: MutableState<Boolean>,
    showLoginSheetState: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { DatabaseHelper.getInstance(context) }
    val accountSessionManager = remember { AccountSessionManager(context) }
    val modelApiClient = remember { ModelApiClient() }
    val snackbarHostState = remember { SnackbarHostState() }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val historyJson = appPreferences.homeHistoryJson.collectAsState("")
    val refreshDbTrigger = remember { mutableStateOf(0) }
    val unifiedHistory = remember { mutableStateOf(emptyList<UnifiedHistoryRecord>()) }
    LaunchedEffect(Unit) { ContactDataNotifier.updateEvents.collect { refreshDbTrigger.value += 1 } }
    LaunchedEffect(historyJson.value, refreshDbTrigger.value) {
        val (home, orphan) = withContext(Dispatchers.IO) { loadHomeHistory(db, historyJson) }
        unifiedHistory.value = (home + orphan).sortedWith(CreatedAtDescending())
    }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { AutoCleanRunner(context, appPreferences).run() } }

    val showTimeRangeDropdown = remember { mutableStateOf(false) }
    val timeRange = remember { mutableStateOf(HistoryTimeRanges.first().first) }
    val selectedBarIndex = remember { mutableStateOf<Int?>(null) }
    val managementMode = remember { mutableStateOf(false) }
    val savedTimeRange = remember { mutableStateOf(timeRange.value) }
    val savedBarIndex = remember { mutableStateOf<Int?>(null) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val selectedRecordIds = remember { mutableStateOf(emptySet<Long>()) }
    val exitManagementMode: () -> Unit = {
        managementMode.value = false
        selectedRecordIds.value = emptySet()
        timeRange.value = savedTimeRange.value
        selectedBarIndex.value = savedBarIndex.value
    }
    val query = searchQueryState.value.trim()
    val filteredHistory = filterByTime(unifiedHistory.value, timeRange.value, selectedBarIndex.value).filter {
        query.isEmpty() || listOf(it.contactName, it.conversationSummary, it.reply, it.analysisSubtext).any { t -> t.contains(query, true) }
    }

    // Notices: missing permissions, a newer version, notifications for reminders, the registration gift
    val (overlayGrant, accessibilityGrant) = rememberPermissionGrants(context)
    val isOverlayGranted = overlayGrant.value
    val isAccessibilityGranted = accessibilityGrant.value
    val latestVersionCode = appPreferences.latestVersionCode.collectAsState(0)
    val canClaimGift = appPreferences.canClaimRegistrationGift.collectAsState(false)
    val reminderNotifEnabled = appPreferences.interactionReminderNotifEnabled.collectAsState(false)
    val isNotificationGranted = remember {
        mutableStateOf(Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
    val dismissedNotices = appPreferences.dismissedHomeNoticeIds.collectAsState(emptySet())
    val noticeCards = buildList {
        if (!isOverlayGranted) add(HomeNoticeCardModel("overlay", HomeNoticePriority.High, HomeNoticeKind.Permission, "开启悬浮窗权限", "悬浮球需要显示在其他应用上层", listOf(HomeNoticeAction("去开启", HomeNoticeActionType.OpenOverlaySettings))))
        if (!isAccessibilityGranted) add(HomeNoticeCardModel("accessibility", HomeNoticePriority.High, HomeNoticeKind.Permission, "开启无障碍服务", "用于截屏和识别当前聊天", listOf(HomeNoticeAction("去开启", HomeNoticeActionType.OpenAccessibilitySettings))))
        if (latestVersionCode.value > BuildConfig.VERSION_CODE) add(HomeNoticeCardModel("update_${latestVersionCode.value}", HomeNoticePriority.Normal, HomeNoticeKind.Update, "发现新版本", "更新后体验更多功能", listOf(HomeNoticeAction("去更新", HomeNoticeActionType.OpenAppUpdate)), dismissible = true))
        if (!isNotificationGranted.value && reminderNotifEnabled.value) add(HomeNoticeCardModel("interaction-reminder-notice", HomeNoticePriority.Normal, HomeNoticeKind.Permission, "开启通知", "互动提醒要有通知权限才能按时提醒你", listOf(HomeNoticeAction("去开启", HomeNoticeActionType.OpenNotificationPermission), HomeNoticeAction("不再提醒", HomeNoticeActionType.DismissInteractionReminder, isPrimary = false))))
        if (canClaimGift.value) add(HomeNoticeCardModel("trial_gift", HomeNoticePriority.Normal, HomeNoticeKind.Feature, "注册礼包", "领取 7 天体验会员", listOf(HomeNoticeAction("领取", HomeNoticeActionType.ClaimTrialGift)), dismissible = true))
    }.filter { it.id !in dismissedNotices.value }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isNotificationGranted.value = it }
    val activeNoticeDetail = remember { mutableStateOf<HomeNoticeActionType.OpenDetailSheet?>(null) }
    val activeFeatureGuideSheet = remember { mutableStateOf<HomeFeatureGuideSheetState?>(null) }
    val vipGrantedTitle = remember { mutableStateOf("") }
    val vipGrantedMessage = remember { mutableStateOf("") }
    val showVipGrantedDialog = remember { mutableStateOf(false) }

    // Feature guides for this platform and version, less the dismissed ones
    val featureGuides = remember { mutableStateOf(emptyList<FeatureGuideSummary>()) }
    val dismissedFeatures = appPreferences.dismissedHomeFeatureIds.collectAsState(emptySet())
    LaunchedEffect(Unit) {
        featureGuides.value = runCatching {
            modelApiClient.fetchFeatureGuidesHome("android", BuildConfig.VERSION_CODE, baseUrl = appPreferences.apiBaseUrl.first()).featured
        }.getOrDefault(emptyList())
    }
    val visibleGuides = featureGuides.value.filter { it.id !in dismissedFeatures.value }

    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val cardWidth = maxWidth
            LazyColumn(
                Modifier.fillMaxSize().statusBarsPadding(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text("聊天记录", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { showSettingsSheet.value = true }, modifier = Modifier.testTag("home_settings")) {
                            Icon(Icons.Rounded.Settings, contentDescription = "设置", tint = Color.White)
                        }
                    }
                }
                if (noticeCards.isNotEmpty()) item {
                    HomeHistoryNoticeItem(
                        noticeCards, context, isNotificationGranted, notificationLauncher, scope, appPreferences,
                        accountSessionManager, showLoginSheetState, activeNoticeDetail, activeFeatureGuideSheet,
                        modelApiClient, vipGrantedTitle, vipGrantedMessage, showVipGrantedDialog
                    )(this)
                }
                items(visibleGuides.size) { FeatureGuideItemContent(visibleGuides, visibleGuides, scope, appPreferences, activeFeatureGuideSheet)(this, it) }
                item {
                    HomeHistoryItemContent(
                        showTimeRangeDropdown, timeRange, selectedBarIndex, unifiedHistory, managementMode, savedTimeRange,
                        savedBarIndex, searchQueryState, filteredHistory, showDeleteConfirmDialog, exitManagementMode, selectedRecordIds
                    )
                }
                if (filteredHistory.isEmpty()) item {
                    Text("还没有记录。用悬浮球或分享截图来获得回复建议。", color = HomeSettingsSecondaryText, modifier = Modifier.padding(vertical = 24.dp))
                }
                items(filteredHistory.size) { HistoryItemContent(filteredHistory, cardWidth, context, selectedRecordIds, managementMode)(this, it) }
            }
        }
        SnackbarHost(snackbarHostState)
    }

    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            title = { Text("删除所选记录？") },
            confirmButton = {
                DeleteConfirmButtonContent(
                    showDeleteConfirmDialog, scope, historyJson, appPreferences, context, exitManagementMode,
                    selectedRecordIds, refreshDbTrigger
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmDialog.value = false }) { Text("取消") } }
        )
    }
    if (showVipGrantedDialog.value) {
        AlertDialog(
            onDismissRequest = { showVipGrantedDialog.value = false },
            title = { Text(vipGrantedTitle.value) }, text = { Text(vipGrantedMessage.value) },
            confirmButton = { TextButton(onClick = { showVipGrantedDialog.value = false }) { Text("好的") } }
        )
    }
    HomeSettingsSheets(appPreferences, accountSessionManager, snackbarHostState, showSettingsSheet, showLoginSheetState, showMembershipSheetState)
    if (showLoginSheetState.value) {
        LoginBottomSheet(accountSessionManager, snackbarHostState, onDismiss = { showLoginSheetState.value = false }) {
            showLoginSheetState.value = false
        }
    }
    activeFeatureGuideSheet.value?.let { FeatureGuideSheet(it, appPreferences) { activeFeatureGuideSheet.value = null } }
    MembershipAndUploadGuideSheets(showMembershipSheetState, appPreferences.isVip.collectAsState(false), uploadGuideSheetState, ::analyzeHomeImage)
}

/** The membership sheet and the upload guide, which the home and contacts tabs both open, each with its own image analysis. */
@Composable
internal fun MembershipAndUploadGuideSheets(
    showMembershipSheet: MutableState<Boolean>,
    isVip: State<Boolean>,
    uploadGuideSheetState: MutableState<Boolean>,
    analyzeImage: suspend (Context, android.net.Uri, Long) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    if (showMembershipSheet.value) {
        MembershipSheet(false, { showMembershipSheet.value = false }, remember { mutableStateOf(false) }, isVip)
    }
    if (uploadGuideSheetState.value) {
        UploadGuideSheet(onDismiss = { uploadGuideSheetState.value = false }) { uri ->
            uploadGuideSheetState.value = false
            scope.launch { analyzeImage(context, uri, System.currentTimeMillis()) }
        }
    }
}

/** How to get a reply from a screenshot, with a picker for one from the gallery. */
@Composable
internal fun UploadGuideSheet(onDismiss: () -> Unit, onPicked: (android.net.Uri) -> Unit) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) onPicked(uri) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.SheetBackground) {
        Column(Modifier.padding(16.dp)) {
            HomeSheetHeader("上传聊天截图", onDismiss)
            BulletItem(androidx.compose.material.icons.Icons.Default.Info, "分享给本应用", "在相册里选中聊天截图，点分享，选择本应用。")
            Spacer(Modifier.height(12.dp))
            Button(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.fillMaxWidth()) {
                Text("从相册选择截图")
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
