/*
 * Turns taps on home notice cards into actions: one callback routes each HomeNoticeActionType to a
 * system settings screen, a sheet-state write, a preference change or a trial claim over the
 * network, and a second callback hides a card by its id. The caller owns the MutableState fields
 * and observes them; this code only writes to them, and that is how it opens sheets and dialogs.
 * Suspend work runs in the passed coroutineScope, so it lasts only as long as that scope does.
 * Preferences, the session manager and the API client are the only places that get persisted or
 * remote state.
 */
package com.drateto.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each MutableState is a shared flag or a value that the caller renders from, so writing to it
 * here opens or closes UI owned by the caller.
 */
internal class HomeHistoryNoticeItem(
    private val noticeCards: List<HomeNoticeCardModel>,
    private val context: Context,
    private val isNotificationGranted: MutableState<Boolean>,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val accountSessionManager: AccountSessionManager,
    private val showLoginSheet: MutableState<Boolean>,
    private val activeNoticeDetail: MutableState<HomeNoticeActionType.OpenDetailSheet?>,
    private val activeFeatureGuideSheet: MutableState<HomeFeatureGuideSheetState?>,
    private val modelApiClient: ModelApiClient,
    private val vipGrantedDialogTitle: MutableState<String>,
    private val vipGrantedDialogMessage: MutableState<String>,
    private val showVipGrantedDialog: MutableState<Boolean>
) {

        /**
         * Renders the notice section, passing the card list unchanged and wiring both callbacks to
         * the fields captured at construction.
         */
        @Composable
        operator fun invoke(
            item: LazyItemScope
        ) {
            // Both lambdas are wrapped in remember with key lists. While those keys stay equal
            // across recompositions, the section gets the same callback instances.
            HomeNoticeSection(
                noticeCards = noticeCards,
                onAction = remember<(HomeNoticeActionType) -> Unit>(
                    context,
                    isNotificationGranted,
                    notificationPermissionLauncher,
                    coroutineScope,
                    appPreferences,
                    accountSessionManager,
                    showLoginSheet
                ) {
                    { action ->
                        when (action) {
                            HomeNoticeActionType.OpenOverlaySettings -> {
                                // The "package:" URI opens the overlay permission screen for this
                                // app rather than the general list.
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            }

                            is HomeNoticeActionType.OpenDetailSheet -> {
                                // Storing the action itself makes it the active detail, and
                                // whatever observes this state shows the sheet for it. Setting it
                                // to null elsewhere would close the sheet.
                                activeNoticeDetail.value = action
                            }

                            is HomeNoticeActionType.OpenFeatureGuides -> {
                                // Copies the guide list and the starting index from the action, so
                                // the guide sheet opens at that page.
                                activeFeatureGuideSheet.value = HomeFeatureGuideSheetState(
                                    guides = action.guides,
                                    initialIndex = action.initialIndex
                                )
                            }

                            HomeNoticeActionType.OpenNotificationPermission -> {
                                // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
                                // Older versions have only the app-level notification switch,
                                // which handles this case differently.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.POST_NOTIFICATIONS
                                        ) == PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // If the permission is already granted, the state is
                                        // updated and no dialog is shown.
                                        isNotificationGranted.value = true
                                    } else {
                                        // The grant result goes to the launcher's callback, which
                                        // the caller defines, and not back to this code.
                                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                } else {
                                    // On versions below 33 no permission can be requested, so the
                                    // code reads whether the user has turned notifications off for
                                    // the app.
                                    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                                    if (!notificationsEnabled) {
                                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                        try {
                                            // Opens this app's notification settings page. This
                                            // action may not be handled on some devices, which
                                            // makes startActivity throw.
                                            context.startActivity(intent)
                                        } catch (_: Exception) {
                                            // In that case the code falls back to the general app
                                            // details settings page for the same package.
                                            val fallbackIntent = Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:${context.packageName}")
                                            )
                                            context.startActivity(fallbackIntent)
                                        }
                                    } else {
                                        // Notifications are already enabled, so the state is
                                        // marked granted and no screen is opened.
                                        isNotificationGranted.value = true
                                    }
                                }
                            }

                            HomeNoticeActionType.DismissInteractionReminder -> {
                                coroutineScope.launch {
                                    // The dismissal is a suspend preference write, so it runs in
                                    // the scope and not inline in the click handler.
                                    appPreferences.dismissInteractionReminderNotice()
                                }
                            }

                            HomeNoticeActionType.OpenAccessibilitySettings -> {
                                Utils.openAccessibilitySettings(context)
                            }

                            HomeNoticeActionType.OpenAppUpdate -> {
                                context.showAppUpdateBottomSheet()
                            }

                            is HomeNoticeActionType.OpenUrl -> {
                                // Hands the URL to any app that handles ACTION_VIEW for it.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(action.url))
                                )
                            }

                            HomeNoticeActionType.ClaimTrialGift -> {
                                coroutineScope.launch {
                                    // Reads the stored session first. Both the login check and the
                                    // request's token and device id come from this one snapshot.
                                    val persistedSnapshot = accountSessionManager.getPersistedSessionSnapshot()
                                    // A user who is not logged in gets a toast and the login
                                    // sheet, and the code returns before any network call.
                                    if (!persistedSnapshot.isLoggedIn) {
                                        Toast.makeText(context, "必须绑定手机号或 Apple 账号后方可领取", Toast.LENGTH_LONG).show()
                                        showLoginSheet.value = true
                                        return@launch
                                    }

                                    // first() takes only the current base URL and does not keep
                                    // collecting the flow.
                                    val apiBaseUrl = appPreferences.getApiBaseUrl().first()

                                    val result = modelApiClient.claimTrial(
                                        accessToken = persistedSnapshot.accessToken,
                                        deviceId = persistedSnapshot.deviceId,
                                        baseUrl = apiBaseUrl
                                    )

                                    // The code branches on the two ClaimTrialResult cases: on
                                    // success it updates local state, and on error it shows the
                                    // server's message.
                                    when (result) {
                                        is ClaimTrialResult.Success -> {
                                            // Clears the gift flag so the card is no longer
                                            // offered. The session is then refreshed so the new
                                            // membership shows up before the dialog opens.
                                            appPreferences.setCanClaimRegistrationGift(false)
                                            accountSessionManager.refreshSession()
                                            vipGrantedDialogTitle.value = "7 天会员已生效"
                                            // A blank server message is replaced with a default
                                            // text, so the dialog is never empty.
                                            vipGrantedDialogMessage.value = result.message.ifBlank { "成功领取 7 天体验会员" }
                                            showVipGrantedDialog.value = true
                                        }
                                        is ClaimTrialResult.Error -> {
                                            // The server reports the gift as already claimed, so stop offering it.
                                            if (result.errorMessage.contains("已领取过")) {
                                                appPreferences.setCanClaimRegistrationGift(false)
                                            }
                                            // Every error shows the server's text, whether or not
                                            // the gift flag was cleared above.
                                            Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
                onDismiss = remember<(HomeNoticeCardModel) -> Unit>(coroutineScope, appPreferences) {
                    { noticeCard ->
                        coroutineScope.launch {
                            // Only the card id is persisted, so the card stays hidden after it is
                            // dismissed once.
                            appPreferences.dismissHomeNoticeCard(noticeCard.id)
                        }
                    }
                }
            )
        }
}
