/*
 * Renders one cell of the app-selection grid. It takes the item at the given index as an AppInfo
 * and marks it selected when allowedPackages currently holds its package name. It then hands
 * AppGridItem a remembered AppPackageToggle built from the same app, scope, state and preferences.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class AppSelectionGridItemContent(
    private val items: List<Any?>,
    private val allowedPackages: State<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val appPreferences: AppPreferences
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry of items must be an AppInfo; any other type fails this cast at composition
        // time.
        val app = items[index] as AppInfo
        val isAllowed = allowedPackages.value.contains(app.packageName)
        // Keyed on all four inputs, so the toggle is rebuilt only when the app or one of its
        // collaborators changes, not on every selection change.
        val onToggle = remember(app, allowedPackages, coroutineScope, appPreferences) {
            AppPackageToggle(app, coroutineScope, allowedPackages, appPreferences)
        }
        AppGridItem(app = app, isSelected = isAllowed, onToggle = onToggle)
    }
}
