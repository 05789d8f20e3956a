/*
 * Renders one grid cell by index: it looks up the app, checks its package against the allowed set,
 * and passes AppGridItem a toggle callback that writes changes back to preferences.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class AppGridItemContent(
    private val items: List<AppInfo>,
    private val allowedPackages: State<Set<String>>,
    private val scope: CoroutineScope,
    private val appPreferences: AppPreferences
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val app = items[index]
        val isAllowed = allowedPackages.value.contains(app.packageName)
        // Keyed on all four inputs, so the same callback object is reused across recompositions
        // until one of them changes.
        val onToggle = remember(app, scope, allowedPackages, appPreferences) {
            AppPackageToggleMenu(app, scope, allowedPackages, appPreferences)
        }
        AppGridItem(app, isAllowed, onToggle)
    }
}
