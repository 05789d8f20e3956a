/*
 * Builds label-and-icon previews for the allowed package names, doing the package manager lookups
 * on the IO dispatcher.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSelectedAppPreviews(
    context: Context,
    allowedPackages: State<Set<String>>
): List<SelectedAppPreview> = withContext(Dispatchers.IO) {
    val packageManager = context.packageManager
    // The set is read once when the function runs, so later changes are not reflected, and an
    // empty set gives an empty list.
    allowedPackages.value
        .mapNotNull { packageName ->
            // Packages that are no longer installed are skipped
            runCatching {
                // Any exception inside runCatching, not only a missing package, turns this entry
                // into null, which mapNotNull drops.
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                SelectedAppPreview(
                    packageName = packageName,
                    label = applicationInfo.loadLabel(packageManager).toString(),
                    icon = applicationInfo.loadIcon(packageManager)
                )
            }.getOrNull()
        }
        .sortedBy { it.label }
}
