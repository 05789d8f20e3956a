/*
 * Turns a Boolean from a toggle into adding or removing one package name, then stores the whole
 * resulting set in a coroutine.
 */
package com.drateto.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppPackageToggle(
    private val app: AppInfo,
    private val scope: CoroutineScope,
    private val allowedPackages: State<Set<String>>,
    private val appPreferences: AppPreferences
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        // Works on a copy, so the State's current set is never changed in place.
        val newSet = allowedPackages.value.toMutableSet()
        if (checked) {
            newSet.add(app.packageName)
        } else {
            newSet.remove(app.packageName)
        }
        scope.launch {
            appPreferences.setAllowedPackages(newSet)
        }
    }
}
