/*
 * Builds a label-and-icon preview for each allowed package through the package manager and sorts
 * the list by label, ignoring case.
 */
package com.drateto.chat

import android.content.Context

internal fun loadSelectedAppPreviews(
    context: Context,
    allowedPackages: Set<String>,
): List<HomeSelectedAppPreview> {
    val packageManager = context.packageManager
    return allowedPackages.mapNotNull { packageName ->
        runCatching {
            // A package that cannot be found throws here. runCatching turns that into null, and
            // mapNotNull then drops it.
            val info = packageManager.getApplicationInfo(packageName, 0)
            HomeSelectedAppPreview(
                label = info.loadLabel(packageManager).toString(),
                icon = info.loadIcon(packageManager),
            )
        }.getOrNull()
    }.sortedWith(AppPreviewLabelComparator())
}
