/*
 * Renders the body of a root settings sheet as a scrollable Compose column. The caller supplies
 * the scroll state, account data, click callbacks and two shared MutableState flags. Content is an
 * extension on ColumnScope, so it must be called from inside a Column. It draws a header, the
 * account card, an optional upgrade card, a settings card, an actions card and a version footer.
 * Most taps go back to the caller's callbacks; the support entry instead sets the shared
 * support-sheet flag directly.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet-visibility flags are owned by the caller, so writing to them here shows the matching
 * sheet from outside this class.
 */
internal class HomeRootSettingsSheetBody(
    private val scrollState: ScrollState,
    private val onDismiss: () -> Unit,
    private val accountUiState: HomeAccountUiState,
    private val onLoginClick: () -> Unit,
    private val onVipInfoClick: () -> Unit,
    private val onUpgradeClick: () -> Unit,
    private val aboutTagLabel: String,
    private val context: Context,
    private val onFeedbackClick: () -> Unit,
    private val onOpenSection: (HomeSettingsSection) -> Unit,
    private val onClearCacheClick: () -> Unit,
    private val onLogoutClick: () -> Unit,
    private val showExperienceGuideSheet: MutableState<Boolean>,
    private val showSupportSheet: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The 720.dp cap plus verticalScroll means anything taller scrolls inside the sheet;
            // because scrollState comes from outside, the scroll position lasts as long as the
            // caller keeps that state.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(max = 720.dp)
                    .verticalScroll(state = scrollState),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                HomeSheetHeader(
                    title = "设置",
                    onClose = onDismiss
                )
                HomeAccountCard(
                    accountUiState = accountUiState,
                    onLoginClick = onLoginClick,
                    onActionClick = onVipInfoClick
                )
                // A logged-out user and a logged-in VIP both get no upgrade card; only a logged-in
                // non-VIP account sees it.
                if (accountUiState.isLoggedIn && !accountUiState.isVip) {
                    HomeUpgradeCard(onUpgradeClick = onUpgradeClick)
                }

                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = HomeSettingsCardBackground
                    )
                ) {
                    // RootSettingsSheetContent returns something that is invoked with the card's
                    // own ColumnScope, so its rows are laid out inside the card.
                    RootSettingsSheetContent(
                        onOpenSection = onOpenSection,
                        showExperienceGuideSheet = showExperienceGuideSheet
                    )(this)
                }

                // The flag check is a bitwise AND, so a non-zero result means the running app
                // build is marked debuggable; the result only goes to HomeOtherActionsCard.
                val isDebuggable =
                    (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                // With no keys, this lambda is built on the first composition and then reused, so
                // HomeOtherActionsCard gets the same instance on every recomposition.
                val onSupportClick = remember {
                    { showSupportSheet.value = true }
                }
                // These two lambdas are keyed on onOpenSection, so they are rebuilt only when the
                // caller passes a new section callback.
                val onAboutClick = remember(onOpenSection) { { onOpenSection(HomeSettingsSection.About) } }
                val onDeveloperClick = remember(onOpenSection) { { onOpenSection(HomeSettingsSection.Developer) } }

                HomeOtherActionsCard(
                    isLoggedIn = accountUiState.isLoggedIn,
                    aboutTagLabel = aboutTagLabel,
                    isDebuggable = isDebuggable,
                    onSupportClick = onSupportClick,
                    onFeedbackClick = onFeedbackClick,
                    onAboutClick = onAboutClick,
                    onDeveloperClick = onDeveloperClick,
                    onClearCacheClick = onClearCacheClick,
                    onLogoutClick = onLogoutClick
                )

                // The lookup runs again only when context changes; a null versionName or any
                // thrown exception falls back to the fixed string.
                val versionName = remember(context) {
                    try {
                        // The suppression covers the getPackageInfo(String, Int) overload used
                        // here.
                        @Suppress("DEPRECATION")
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "2.0.1"
                    } catch (_: Exception) {
                        "2.0.1"
                    }
                }
                val displayVersion = remember(versionName) {
                    // For example, "1.4.0" becomes "v1.4.0", and "V1.4.0" stays as it is, because
                    // the prefix check ignores case.
                    if (!versionName.startsWith("v", ignoreCase = true)) "v$versionName" else versionName
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "当前版本 $displayVersion",
                        color = HomeSettingsSecondaryText,
                        fontSize = 12.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Fixed registration text, drawn at 70% of the secondary colour's alpha so it
                    // sits below the version line.
                    Text(
                        text = "京ICP备2026013787号-2A",
                        color = HomeSettingsSecondaryText.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
