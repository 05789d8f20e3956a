/*
 * Renders the body of a settings bottom sheet and picks which controls to show from the section it
 * was built with. The constructor holds every piece of state and every callback that any section
 * might need. invoke lays out a scrolling column of cards with a VIP unlock card pinned over its
 * bottom edge. Most sections hand their states to other composables. Lambdas built here set only
 * showChatStyleSubSheet, showChatCleanupSubSheet, showVipCard, newApiBaseUrl and localhostOctet.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.BubbleChart
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the home detail settings bottom sheet for one [HomeSettingsSection].
 */
internal class HomeDetailSettingsSheetContent(
    private val scrollState: ScrollState,
    private val onShowVipSnackbar: () -> Unit,
    private val showVipCard: MutableState<Boolean>,
    private val section: HomeSettingsSection,
    private val onDismiss: () -> Unit,
    private val appPreferences: AppPreferences,
    private val triggerVipCard: () -> Unit,
    private val scope: CoroutineScope,
    private val userGender: State<String>,
    private val showChatStyleSubSheet: MutableState<Boolean>,
    private val showChatCleanupSubSheet: MutableState<Boolean>,
    private val isOverlayGranted: MutableState<Boolean>,
    private val isAccessibilityGranted: MutableState<Boolean>,
    private val context: Context,
    private val floatingBallDisplayMode: State<String>,
    private val floatingBallSize: State<Float>,
    private val floatingBallAlpha: State<Float>,
    private val minimizedFloatingBallAlpha: State<Float>,
    private val minimizedFloatingBallWidth: State<Float>,
    private val minimizedFloatingBallHeight: State<Float>,
    private val selectedAppPreviews: MutableState<List<HomeSelectedAppPreview>>,
    private val showAppSelectionSheet: MutableState<Boolean>,
    private val versionName: String,
    private val currentVersionCode: Int,
    private val latestVersionCode: State<Int>,
    private val latestVersionName: State<String>,
    private val updateDownloadUrl: State<String>,
    private val apiBaseUrlMode: State<Int>,
    private val customApiBaseUrls: State<List<String>>,
    private val customApiBaseUrl: State<String>,
    private val newApiBaseUrl: MutableState<String>,
    private val localhostOctet: MutableState<String>,
    private val vipCardTriggerKey: MutableLongState
) {
    // As an operator, an instance is called like a function, e.g. content(columnScope). It reads
    // several State values during composition, so a change to any of them recomposes this sheet.
    @Composable
    operator fun invoke(
        column: ColumnScope
    ) {
        // The Box lets VipUnlockCard overlap the column through align(BottomCenter). In the
        // column, the bottom padding comes after verticalScroll, so the 76.dp adds to the
        // scrollable content instead of shrinking the viewport. The last card can then scroll
        // clear of the VIP card.
        Box(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // Leaves room at the bottom for the VIP unlock card while it is shown
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).fillMaxHeight(0.8f).verticalScroll(scrollState).padding(bottom = if (showVipCard.value) 76.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // These three sections skip the shared header. Their content composables receive
                // onDismiss directly instead.
                if (!listOf(
                        HomeSettingsSection.ChatPreferences,
                        HomeSettingsSection.ChatMemory,
                        HomeSettingsSection.Notification
                    ).contains(section)) {
                    // A new section must get a branch below and a decision on whether it belongs
                    // in the header-less list above.
                    HomeSheetHeader(section.title, onDismiss)
                }
                when (section) {
                    HomeSettingsSection.Profile -> {
                        SettingsGroupCard("个人资料", Icons.Outlined.Person) {
                            // Receives the coroutine scope and appPreferences along with
                            // userGender, the value it displays.
                            GenderSelectorSection(scope, appPreferences, userGender)
                        }
                    }

                    HomeSettingsSection.ChatPreferences -> {
                        // Remembered without keys, so ChatPreferencesSheetContent receives the
                        // same lambda instance on every recomposition. Calling it only sets
                        // showChatStyleSubSheet to true, and whatever observes that state reacts.
                        val onChatStyleClick: () -> Unit = remember {
                            {
                                showChatStyleSubSheet.value = true
                            }
                        }
                        ChatPreferencesSheetContent(
                            appPreferences,
                            onDismiss,
                            onChatStyleClick,
                            onShowVipSnackbar,
                            triggerVipCard
                        )
                    }

                    HomeSettingsSection.ChatMemory -> {
                        // Same pattern as the chat style callback, but it raises
                        // showChatCleanupSubSheet.
                        val onChatCleanupClick: () -> Unit = remember {
                            {
                                showChatCleanupSubSheet.value = true
                            }
                        }
                        ChatMemorySheetContent(
                            appPreferences,
                            onDismiss,
                            onChatCleanupClick,
                            onShowVipSnackbar,
                            triggerVipCard
                        )
                    }

                    HomeSettingsSection.Notification -> {
                        // Unlike the two chat sections, this one gets no sub-sheet callback.
                        NotificationSheetContent(appPreferences, onDismiss, onShowVipSnackbar, triggerVipCard)
                    }

                    HomeSettingsSection.FloatingBall -> {
                        // One flag drives three things below: the notice, the dimming of the
                        // display card and the first argument to AppSelectionSettingContent. For
                        // example, overlay true and accessibility false gives false, so the notice
                        // appears and the display card drops to 0.45 alpha.
                        val allPermissionsGranted = isOverlayGranted.value && isAccessibilityGranted.value
                        SettingsGroupCard("权限与系统", Icons.Outlined.AdminPanelSettings) {
                            // Gets the MutableState objects themselves, not their values. Any
                            // write it makes recomposes this branch and recomputes
                            // allPermissionsGranted.
                            PermissionSettingsSection(context, isOverlayGranted, isAccessibilityGranted)
                        }
                        if (!allPermissionsGranted) {
                            // Tinted container shown only while at least one of the two
                            // permissions is missing.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f))
                            ) {
                                PermissionsRequiredNotice()
                            }
                        }
                        // Floating ball options are dimmed until both permissions are granted
                        SettingsGroupCard(
                            "悬浮球显示",
                            Icons.Outlined.BubbleChart,
                            Modifier.alpha(if (allPermissionsGranted) 1.0f else 0.45f)
                        ) {
                            // A new HomeDetailSettingsColumnContent is built each time this block
                            // composes, and Content runs with it as receiver. It gets
                            // allPermissionsGranted first, followed by the scope, preferences and
                            // the six floating ball States.
                            with(HomeDetailSettingsColumnContent(
                                allPermissionsGranted,
                                scope,
                                appPreferences,
                                floatingBallDisplayMode,
                                floatingBallSize,
                                floatingBallAlpha,
                                minimizedFloatingBallAlpha,
                                minimizedFloatingBallWidth,
                                minimizedFloatingBallHeight
                            )) { Content() }
                        }
                        // This card is not dimmed. It passes allPermissionsGranted on, together
                        // with the selected app previews and the flag for the app selection sheet.
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(28.dp),
                            colors = CardDefaults.elevatedCardColors(containerColor = HomeSettingsCardBackground)
                        ) {
                            AppSelectionSettingContent(
                                allPermissionsGranted,
                                context,
                                selectedAppPreviews,
                                showAppSelectionSheet
                            )
                        }
                    }

                    // The About section stacks the version card above the legal links card.
                    HomeSettingsSection.About -> {
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(28.dp),
                            colors = CardDefaults.elevatedCardColors(containerColor = HomeSettingsCardBackground)
                        ) {
                            // Receives the installed versionName and currentVersionCode as plain
                            // values, plus the latest version code, name and download URL as
                            // States.
                            VersionInfoContent(context, versionName, currentVersionCode, latestVersionCode, latestVersionName, updateDownloadUrl)
                        }
                        // The column's spacedBy(14.dp) also applies around this Spacer. The gap
                        // between the two cards is therefore 14 + 14 + 14 = 42.dp, versus 14.dp
                        // elsewhere.
                        Spacer(Modifier.height(14.dp))
                        SettingsGroupCard("协议与政策", Icons.Outlined.Description) {
                            LegalLinksContent(context)
                        }
                    }

                    HomeSettingsSection.Developer -> {
                        SettingsGroupCard("开发者选项", Icons.Outlined.Code) {
                            // The States are read here, so DeveloperSettingsColumn gets plain
                            // values, and reading them makes this sheet recompose when they
                            // change. The two edit fields come with setter lambdas that write
                            // newApiBaseUrl and localhostOctet. Those lambdas are rebuilt on each
                            // composition.
                            DeveloperSettingsColumn(
                                scope, appPreferences, context, apiBaseUrlMode.value, customApiBaseUrls.value, customApiBaseUrl.value,
                                newApiBaseUrl.value, { newApiBaseUrl.value = it }, localhostOctet.value, { localhostOctet.value = it }
                            )
                        }
                    }
                }
            }
            // Read in the Box scope after the column. A change to showVipCard recomposes both the
            // column's bottom padding and the card.
            val isVipCardVisible = showVipCard.value
            val triggerKey = vipCardTriggerKey.longValue
            // Keyed on onShowVipSnackbar, so a different callback instance gets a fresh wrapper.
            // Otherwise the same lambda is reused.
            val onUnlockClick: () -> Unit = remember(onShowVipSnackbar) {
                {
                    onShowVipSnackbar()
                }
            }
            // Clearing showVipCard hides the card and also removes the column's extra 76.dp bottom
            // padding.
            val onVipCardDismiss: () -> Unit = remember {
                {
                    showVipCard.value = false
                }
            }
            // Each change to vipCardTriggerKey reaches the card as a new triggerKey value.
            // Visibility comes from showVipCard, read above.
            VipUnlockCard(
                isVipCardVisible,
                triggerKey = triggerKey,
                onUnlockClick = onUnlockClick,
                onDismiss = onVipCardDismiss,
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }
}
