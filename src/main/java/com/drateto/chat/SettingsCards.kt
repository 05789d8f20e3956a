/*
 * Compose cards and sheet bodies for the settings screens, plus a clipboard helper and a full
 * reset. Preference sheets collect AppPreferences flows as state and write changes in launched
 * coroutines, so a switch moves only after the flow emits the stored value. VIP-only rows count
 * access from the isVip flag or a future expiry time, and a locked tap calls onShowVipSnackbar and
 * then triggerVipCard. Several plain-named composables only delegate to a Home-prefixed or private
 * twin.
 */
package com.drateto.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every card here gets 16 dp corners on CardBackground and stretches to full width, whatever
 * modifier the caller passes.
 */
@Composable
private fun CardSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = modifier.fillMaxWidth(), content = content)

/** Slides in over a settings sheet when a VIP-only switch is touched; hides itself after 4 s. */
@Composable
fun VipUnlockCard(visible: Boolean, triggerKey: Long, onUnlockClick: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Only a new triggerKey restarts this effect. Each new key cancels a pending countdown and
    // starts a fresh 4000 ms one, so repeated triggers keep the card up for 4 s after the last
    // one. The visible check uses the value from when the effect started, and a change of visible
    // alone doesn't restart it.
    LaunchedEffect(triggerKey) {
        if (visible) { delay(4000); onDismiss() }
    }
    AnimatedVisibility(visible, modifier) {
        CardSurface {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("开通会员解锁此功能", color = Color.White, modifier = Modifier.weight(1f))
                Button(onClick = onUnlockClick) { Text("去开通") }
            }
        }
    }
}

@Composable
fun PermissionsRequiredNotice() {
    Text("请先开启悬浮窗和无障碍权限，再调整悬浮球", color = Color(0xFFFF9F0A), fontSize = 13.sp)
}

@Composable
fun ChatPreferencesSheetContent(
    appPreferences: AppPreferences,
    onDismiss: () -> Unit,
    onChatStyleClick: () -> Unit,
    onShowVipSnackbar: () -> Unit,
    triggerVipCard: () -> Unit,
) {
    // Toggles write through this composition-bound scope. Until the first emission, the switches
    // show the collectAsState initial values: false, false and true.
    val scope = rememberCoroutineScope()
    val omitPeriod = appPreferences.omitPeriod.collectAsState(false)
    val replace = appPreferences.replacePunctuationWithSpace.collectAsState(false)
    val emoji = appPreferences.enableEmoji.collectAsState(true)
    HomeSheetHeader("聊天偏好", onDismiss)
    SettingsGroupCard("回复格式", "format_quote") {
        // Each switch follows the stored preference, not a local flag. The flip appears once the
        // write lands and the flow emits it.
        SwitchSetting("省略句尾标点", "复制回复时自动去掉结尾句号", omitPeriod.value) { scope.launch { chatPreferencesOmitPeriod(appPreferences, it) } }
        SettingsDivider()
        SwitchSetting("通过空格分隔语句", "开启后把回复中的标点符号替换为空格", replace.value) { scope.launch { chatPreferencesReplacePunctuation(appPreferences, it) } }
        SettingsDivider()
        SwitchSetting("使用表情", "回复中可以带表情", emoji.value) { scope.launch { appPreferences.setEnableEmoji(it) } }
        SettingsDivider()
        SettingsMenuRow("聊天风格", "自动判断或固定阶段", "tune", onChatStyleClick)
    }
}

@Composable
fun ChatMemorySheetContent(
    appPreferences: AppPreferences,
    onDismiss: () -> Unit,
    onChatCleanupClick: () -> Unit,
    onShowVipSnackbar: () -> Unit,
    triggerVipCard: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val quick = appPreferences.screenshotQuickAnalysisEnabled.collectAsState(false)
    val memory = appPreferences.aiMemoryEnabled.collectAsState(false)
    val isVip = appPreferences.isVip.collectAsState(false)
    val expire = appPreferences.vipExpireTime.collectAsState(0L)
    // Access holds if the flag is set or the expiry lies ahead. For example, isVip false with
    // expiry 0 gives no access. The clock is read only on recomposition, so an expiry passing
    // while the sheet is open doesn't lock the row by itself.
    val hasVip = isVip.value || expire.value > System.currentTimeMillis()
    HomeSheetHeader("使用与记忆", onDismiss)
    SettingsGroupCard("使用", "memory") {
        // Turning the switch on goes through chatMemoryPermissionGranted and turning it off
        // through chatMemoryScreenshotOff. Both receive the context.
        SwitchSetting("最新截图快捷分析", "在首页提示最近的一张截图", quick.value) { on ->
            scope.launch { if (on) chatMemoryPermissionGranted(appPreferences, context) else chatMemoryScreenshotOff(appPreferences, context) }
        }
        SettingsDivider()
        // Without access the switch always reads off and a tap never writes; it shows the snackbar
        // and the unlock card instead. A stored true is kept, so the switch reads on again once
        // access returns.
        SwitchSetting("AI 长期记忆", if (hasVip) "记住联系人的重要信息" else "会员专享", memory.value && hasVip) { on ->
            if (hasVip) scope.launch { chatMemoryAiMemoryToggle(appPreferences, on) } else { onShowVipSnackbar(); triggerVipCard() }
        }
        SettingsDivider()
        SettingsMenuRow("聊天记录清理", "自动清理较早的记录", "delete_sweep", onChatCleanupClick)
    }
}

@Composable
fun NotificationSheetContent(
    appPreferences: AppPreferences,
    onDismiss: () -> Unit,
    onShowVipSnackbar: () -> Unit,
    triggerVipCard: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both switches read on until their flows emit. Their updates also receive the context.
    val reminder = appPreferences.interactionReminderNotifEnabled.collectAsState(true)
    val memo = appPreferences.strategyMemoNotifEnabled.collectAsState(true)
    HomeSheetHeader("通知", onDismiss)
    SettingsGroupCard("通知", "notifications") {
        SwitchSetting("互动提醒", "在合适的时间提醒你联系对方", reminder.value) { scope.launch { updateInteractionReminderNotif(appPreferences, it, context) } }
        SettingsDivider()
        SwitchSetting("策略备忘", "聊天策略的提醒", memo.value) { scope.launch { updateStrategyMemoNotif(appPreferences, it, context) } }
    }
}

@Composable
fun HomeAccountCard(accountUiState: HomeAccountUiState, onLoginClick: () -> Unit, onActionClick: () -> Unit) {
    // The whole card is the tap target. A logged-in user goes to onActionClick and a guest to
    // onLoginClick, and the title switches between the identifier and the login label on the same
    // test.
    CardSurface(Modifier.clickable { if (accountUiState.isLoggedIn) onActionClick() else onLoginClick() }) {
        Column(Modifier.padding(16.dp)) {
            Text(if (accountUiState.isLoggedIn) accountUiState.identifier else "登录 / 注册", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(if (accountUiState.isVip) "会员" else "免费用户", color = HomeSettingsSecondaryText, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun AccountSectionCard(state: AccountUiState, onLoginClick: () -> Unit, onVipExpireClick: () -> Unit) {
    // Same layout as HomeAccountCard, but it reads AccountUiState. The VIP label follows
    // hasVipAccess, and a logged-in tap goes to onVipExpireClick.
    CardSurface(Modifier.clickable { if (state.isLoggedIn) onVipExpireClick() else onLoginClick() }) {
        Column(Modifier.padding(16.dp)) {
            Text(if (state.isLoggedIn) state.identifier else "登录 / 注册", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(if (state.hasVipAccess) "会员" else "免费用户", color = SettingsSecondaryTextColor, fontSize = 13.sp)
        }
    }
}

@Composable
fun HomeUpgradeCard(onUpgradeClick: () -> Unit) = UpgradeCard(onUpgradeClick)

@Composable
fun MembershipUpgradeCard(onClick: () -> Unit) = UpgradeCard(onClick)

@Composable
private fun UpgradeCard(onClick: () -> Unit) {
    CardSurface(Modifier.clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("升级会员，解锁 AI 记忆与更多回复", color = HomeVipPillColor, modifier = Modifier.weight(1f))
            Text("去看看", color = Color.PurpleText)
        }
    }
}

@Composable
fun HomeOtherActionsCard(
    isLoggedIn: Boolean,
    aboutTagLabel: String,
    isDebuggable: Boolean,
    onSupportClick: (() -> Unit)?,
    onFeedbackClick: () -> Unit,
    onAboutClick: () -> Unit,
    onDeveloperClick: () -> Unit,
    onClearCacheClick: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    // Rows keep a fixed order. Support needs a non-null callback, developer options need
    // isDebuggable, and logout needs a login; feedback, about and clear cache always show. An
    // empty aboutTagLabel leaves the about row without a second line.
    CardSurface {
        Column(Modifier.padding(horizontal = 16.dp)) {
            if (onSupportClick != null) SettingsMenuRow("联系客服", "", "support_agent", onSupportClick)
            SettingsMenuRow("意见反馈", "", "feedback", onFeedbackClick)
            SettingsMenuRow("关于", aboutTagLabel, "info", onAboutClick)
            if (isDebuggable) SettingsMenuRow("开发者选项", "", "code", onDeveloperClick)
            SettingsMenuRow("清除缓存", "", "cleaning_services", onClearCacheClick)
            if (isLoggedIn) SettingsMenuRow("退出登录", "", "logout", onLogoutClick)
        }
    }
}

/**
 * Passing isDebuggable false and a null support callback hides both of those rows, so the empty
 * developer action can never run.
 */
@Composable
fun OtherActionsCard(
    isLoggedIn: Boolean,
    aboutTagLabel: String,
    onFeedback: () -> Unit,
    onAbout: () -> Unit,
    onClearCache: () -> Unit,
    onLogout: () -> Unit,
) = HomeOtherActionsCard(isLoggedIn, aboutTagLabel, false, null, onFeedback, onAbout, {}, onClearCache, onLogout)

@Composable
fun HomeGenderSelector(selectedGender: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chip values are the stored strings MALE and FEMALE. Any other selectedGender, such as an
        // empty string, leaves both chips unselected. A tap only reports the value, and the chip
        // shows as selected once the caller passes it back.
        listOf("MALE" to "男", "FEMALE" to "女").forEach { (value, label) ->
            FilterChip(selectedGender == value, { onSelect(value) }, { Text(label) })
        }
    }
}

@Composable
fun GenderSelector(currentGender: String, onGenderChange: (String) -> Unit) = HomeGenderSelector(currentGender, onGenderChange)

/**
 * Labels are joined with 、. For example, apps labelled A and B show A、B, and an empty list shows
 * 未选择.
 */
@Composable
internal fun HomeAppSelectionPreviewSetting(title: String, apps: List<HomeSelectedAppPreview>, isAllPermissionsGranted: Boolean, onClick: () -> Unit) =
    ActionSetting(title, if (apps.isEmpty()) "未选择" else apps.joinToString("、") { it.label }, onClick)

@Composable
internal fun AppSelectionPreviewSetting(title: String, apps: List<SelectedAppPreview>, isAllPermissionsGranted: Boolean, onClick: () -> Unit) =
    ActionSetting(title, if (apps.isEmpty()) "未选择" else apps.joinToString("、") { it.label }, onClick)

@Composable
fun SelectedAppsHeader() = Text("已选择", color = HomeSettingsSecondaryText, modifier = Modifier.padding(vertical = 8.dp))

@Composable
fun OtherAppsHeader() = Text("其他应用", color = HomeSettingsSecondaryText, modifier = Modifier.padding(vertical = 8.dp))

/** One saved developer base URL: tap the row or its label to use it; with onRemove, a close button removes it. */
@Composable
fun DeveloperUrlRow(
    url: String,
    selected: Boolean,
    onSelect: () -> Unit,
    onSelectFromLabel: () -> Unit = onSelect,
    onRemove: (() -> Unit)? = null,
) {
    // The label has its own clickable, so taps on the text call onSelectFromLabel while taps
    // elsewhere in the row call onSelect.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioSelectionIndicator(selected)
        Spacer(Modifier.width(8.dp))
        Text(url, color = SettingsPrimaryTextColor, modifier = Modifier.weight(1f).clickable(onClick = onSelectFromLabel), fontSize = 13.sp)
        if (onRemove != null) {
            IconButton(onClick = onRemove) { Icon(Icons.Rounded.Close, contentDescription = "删除", tint = HomeSettingsSecondaryText) }
        }
    }
}

@Composable
fun SupportInfoCard(title: String, value: String?, onClick: () -> Unit) {
    // A null value displays as empty text. The tap action is left entirely to the caller.
    CardSurface(Modifier.clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp)) {
            Text(title, color = HomeSettingsSecondaryText, modifier = Modifier.weight(1f))
            Text(value.orEmpty(), color = Color.White)
        }
    }
}

@Composable
fun SupportSheetInfoText(text: String?) = Text(text.orEmpty(), color = HomeSettingsSecondaryText, fontSize = 13.sp)

/**
 * Copies the value as given, with null becoming an empty string. Unlike copyTextToClipboard, it
 * applies no punctuation preference and returns nothing, and it takes the clipboard service by a
 * direct cast.
 */
fun copyPlainText(context: Context, label: String, value: String?) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value.orEmpty()))
}

/** Clears every local setting and record, then restarts the app at its launcher screen. */
suspend fun clearAppCacheAndRestart(context: Context, appPreferences: AppPreferences) {
    // Order is preferences, then every database table, then the cache directory, and only then the
    // relaunch. NEW_TASK with CLEAR_TASK empties the current task before the launcher activity
    // starts. With no launch intent, nothing starts and the current screen stays up over the
    // cleared data.
    appPreferences.clearAll()
    com.drateto.chat.db.DatabaseHelper.getInstance(context).clearAllTables()
    context.cacheDir.deleteRecursively()
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
