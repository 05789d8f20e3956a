/*
 * Builds the app list from installed packages, keeping user apps and updated system apps, then
 * publishes it and clears the loading flag.
 */
package com.drateto.chat

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.MutableState
import androidx.core.graphics.drawable.toBitmap

suspend fun loadInstalledApps(context: Context, allApps: MutableState<List<AppInfo>>, isLoading: MutableState<Boolean>) {
    val pm = context.packageManager
    // A package with no application info yields null and is skipped; any exception while loading a
    // label, icon or color drops only that package.
    val apps = pm.getInstalledPackages(0)
        .mapNotNull { packageInfo ->
            try {
                packageInfo.applicationInfo?.let { appInfo ->
                    val isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
                    val isUpdatedSystemApp = appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0

                    // Only user apps and system apps that have been updated are listed
                    if (!isSystemApp || isUpdatedSystemApp) {
                        val name = appInfo.loadLabel(pm).toString()
                        val packageName = appInfo.packageName
                        val icon = appInfo.loadIcon(pm)
                        AppInfo(
                            name,
                            packageName,
                            icon,
                            extractAccentColor(icon.toBitmap())
                        )

                    } else null
                }
            } catch (_: Exception) {
                null
            }
        }
    // The list is set before isLoading turns false, so loading ends only with the new list already
    // in place.
    allApps.value = apps
    isLoading.value = false
}
