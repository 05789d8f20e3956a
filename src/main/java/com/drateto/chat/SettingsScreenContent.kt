/*
 * Builds the settings screen as one lazy list whose rows depend on the section held in
 * currentSectionState. When no section is selected, the list shows the home cards in order:
 * account, a membership prompt for accounts without VIP access, the experience guide, about, other
 * actions and version. When a section is selected, only that section's rows are shown. The header
 * row is added in every case. The caller owns every state holder, so child items that write a
 * MutableState, such as the section or a sheet flag, change what this list shows on the next
 * recomposition.
 */
package com.drateto.chat

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: State parameters are read-only inputs, while the MutableState
 * parameters are flags and text fields that the child items are allowed to change.
 */
@Composable
internal fun SettingsScreenContent(
    paddingValues: PaddingValues,
    activity: ComponentActivity,
    scope: CoroutineScope,
    accountUiState: AccountUiState,
    aboutTagLabel: String,
    context: Context,
    versionName: String,
    userGenderState: State<String>,
    appPreferences: AppPreferences,
    omitPeriodState: State<Boolean>,
    replacePunctuationWithSpaceState: State<Boolean>,
    isVipState: State<Boolean>,
    vipExpireTimeState: State<Long>,
    aiMemoryEnabledState: State<Boolean>,
    triggerVipShakeAndSnackbar: () -> Unit,
    vipShakeOffset: Animatable<Float, AnimationVector1D>,
    floatingBallDisplayModeState: State<String>,
    floatingBallSizeState: State<Float>,
    floatingBallAlphaState: State<Float>,
    minimizedFloatingBallAlphaState: State<Float>,
    minimizedFloatingBallWidthState: State<Float>,
    minimizedFloatingBallHeightState: State<Float>,
    latestVersionCodeState: State<Int>,
    currentVersionCode: Int,
    latestVersionNameState: State<String>,
    updateDownloadUrlState: State<String>,
    apiBaseUrlModeState: State<Int>,
    customApiBaseUrlsState: State<List<String>>,
    customApiBaseUrlState: State<String>,
    currentSectionState: MutableState<SettingsSection?>,
    snackbarHostState: SnackbarHostState,
    showLoginSheetState: MutableState<Boolean>,
    showVipExpireSheetState: MutableState<Boolean>,
    showMembershipSheetState: MutableState<Boolean>,
    showExperienceGuideSheetState: MutableState<Boolean>,
    showSupportSheetState: MutableState<Boolean>,
    showFeedbackSheetState: MutableState<Boolean>,
    showClearCacheDialogState: MutableState<Boolean>,
    showLogoutDialogState: MutableState<Boolean>,
    isOverlayGrantedState: MutableState<Boolean>,
    isAccessibilityGrantedState: MutableState<Boolean>,
    selectedAppPreviewsState: MutableState<List<SelectedAppPreview>>,
    showAppSelectionSheetState: MutableState<Boolean>,
    newApiBaseUrlState: MutableState<String>,
    localhostOctetState: MutableState<String>,
) {
        // Rows are declared in this LazyListScope lambda, which is handed to LazyColumn below;
        // each branch reads currentSectionState.value, so changing the section changes which item
        // calls run.
        val content: LazyListScope.() -> Unit = {
            item {
                // Added before any section check, so the header appears on the home list and
                // inside every section.
                SettingsSectionHeader(
                    activity = activity,
                    scope = scope,
                    currentSection = currentSectionState,
                    snackbarHostState = snackbarHostState,
                )
            }

            if (currentSectionState.value == null) {
                // The account row appears only on the home list, where the section is null.
                item {
                    AccountItem(
                        accountUiState = accountUiState,
                        showLoginSheet = showLoginSheetState,
                        showVipExpireSheet = showVipExpireSheetState,
                    )
                }
            }
            if (currentSectionState.value == null) {
                // Accounts with VIP access skip the membership prompt, so for them the account row
                // is followed directly by the experience guide.
                if (!accountUiState.hasVipAccess) {
                    item {
                        MembershipItem(showMembershipSheet = showMembershipSheetState)
                    }
                }
            }

            if (currentSectionState.value == null) {
                item {
                    // ExperienceGuideCard returns a composable function that the trailing () calls
                    // at once; without that call, the card would be created but never drawn.
                    ExperienceGuideCard(
                        currentSection = currentSectionState,
                        showExperienceGuideSheet = showExperienceGuideSheetState,
                    )()
                }

                item {
                    // The about card and the other-actions row both receive the mutable section
                    // state, not just its value.
                    SettingsAboutCardItem(
                        context = context,
                        showSupportSheet = showSupportSheetState,
                        aboutTagLabel = aboutTagLabel,
                        currentSection = currentSectionState,
                    )
                }

                item {
                    // This row is given the flags for the feedback sheet and for the clear-cache
                    // and logout dialogs; this list draws none of those sheets or dialogs itself.
                    SettingsOtherActionsItem(
                        accountUiState = accountUiState,
                        aboutTagLabel = aboutTagLabel,
                        showFeedbackSheet = showFeedbackSheetState,
                        currentSection = currentSectionState,
                        showClearCacheDialog = showClearCacheDialogState,
                        showLogoutDialog = showLogoutDialogState,
                    )
                }

                item {
                    // The version row is the last item on the home list.
                    SettingsVersionItem(versionName = versionName)
                }
            } else when (currentSectionState.value) {
                SettingsSection.Profile -> item {
                    // The profile section is a single row that gets the VIP flag, the expiry time
                    // and the shake offset with its trigger, together with the preference states.
                    PersonalPreferencesItem(
                        scope = scope,
                        appPreferences = appPreferences,
                        triggerVipShakeAndSnackbar = triggerVipShakeAndSnackbar,
                        vipShakeOffset = vipShakeOffset,
                        userGender = userGenderState,
                        omitPeriod = omitPeriodState,
                        replacePunctuationWithSpace = replacePunctuationWithSpaceState,
                        isVip = isVipState,
                        vipExpireTime = vipExpireTimeState,
                        aiMemoryEnabled = aiMemoryEnabledState,
                    )
                }

                SettingsSection.FloatingBall -> {
                    // Both grants are required. For example, overlay true with accessibility false
                    // gives false, which adds the explanation card and passes false to both rows
                    // below.
                    val hasMandatoryFloatingBallPermissions =
                        isOverlayGrantedState.value && isAccessibilityGrantedState.value

                    item {
                        // The permission row is added whatever the grant state and receives the
                        // mutable grant flags.
                        PermissionsSettingsItem(
                            context = context,
                            isOverlayGranted = isOverlayGrantedState,
                            isAccessibilityGranted = isAccessibilityGrantedState,
                        )
                    }

                    // The explanation card shows only while at least one permission is missing and
                    // goes away once both flags are true.
                    if (!hasMandatoryFloatingBallPermissions) {
                        item {
                            // The card is built inline as a semi-transparent white surface with a
                            // faint border, not as a separate item composable.
                            Surface(
                                shape = RoundedCornerShape(18.dp),
                                color = Color.White.copy(alpha = 0.80f),
                                border = BorderStroke(1.dp, Color.Black.copy(alpha = 0.05f)),
                                shadowElevation = 6.dp,
                            ) {
                                Column(
                                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text(
                                        text = "权限说明",
                                        color = Color.Black,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = NotoSerifSc,
                                    )
                                    // Tells the user that the floating button and shortcut
                                    // settings appear only after every permission above has been
                                    // granted.
                                    Text(
                                        text = "悬浮按钮与快捷入口需要完成上方所有权限授权后，才会显示对应设置。",
                                        color = Color(0xFF474747),
                                        fontSize = 14.sp,
                                        lineHeight = 22.sp,
                                    )
                                }
                            }
                        }
                    }

                    item {
                        // The row is added even without the permissions; the combined flag goes in
                        // as isAllPermissionsGranted, along with the size, alpha and minimized
                        // width and height states.
                        FloatingBallItem(
                            isAllPermissionsGranted = hasMandatoryFloatingBallPermissions,
                            scope = scope,
                            appPreferences = appPreferences,
                            floatingBallDisplayMode = floatingBallDisplayModeState,
                            floatingBallSize = floatingBallSizeState,
                            floatingBallAlpha = floatingBallAlphaState,
                            minimizedFloatingBallAlpha = minimizedFloatingBallAlphaState,
                            minimizedFloatingBallWidth = minimizedFloatingBallWidthState,
                            minimizedFloatingBallHeight = minimizedFloatingBallHeightState,
                        )
                    }

                    item {
                        // AppPreviewCardItem(...) yields a value whose Content() is called inside
                        // with, so Content resolves against that value; the value is created again
                        // each time this item composes.
                        with(AppPreviewCardItem(
                            isAllPermissionsGranted = hasMandatoryFloatingBallPermissions,
                            context = context,
                            selectedAppPreviews = selectedAppPreviewsState,
                            showAppSelectionSheet = showAppSelectionSheetState,
                        )) { Content() }
                    }
                }

                SettingsSection.About -> item {
                    // Uses the same with and Content() pattern as above. It passes the installed
                    // version name and code, plus the latest version code, name and download URL
                    // states.
                    with(AboutInfoItem(
                        context = context,
                        versionName = versionName,
                        currentVersionCode = currentVersionCode,
                        latestVersionCode = latestVersionCodeState,
                        latestVersionName = latestVersionNameState,
                        updateDownloadUrl = updateDownloadUrlState,
                    )) { Content() }
                }

                SettingsSection.Developer -> item {
                    // Passes the base URL mode, the saved custom URLs and the current custom URL,
                    // plus the editable new-URL and localhost-octet fields.
                    DeveloperOptionsItem(
                        scope = scope,
                        appPreferences = appPreferences,
                        context = context,
                        apiBaseUrlMode = apiBaseUrlModeState,
                        customApiBaseUrls = customApiBaseUrlsState,
                        customApiBaseUrl = customApiBaseUrlState,
                        newApiBaseUrl = newApiBaseUrlState,
                        localhostOctet = localhostOctetState,
                    )
                }

                // Null is already handled by the if above; this arm only completes the when over
                // the nullable subject.
                null -> Unit
            }
        }

        // The 20dp horizontal padding is applied after paddingValues. Rows are spaced 14dp apart,
        // with 18dp above the first row and 24dp below the last.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 20.dp),
            contentPadding = PaddingValues(top = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
}
