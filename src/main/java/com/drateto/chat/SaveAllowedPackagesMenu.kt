/*
 * Persists the given allowed-package set through AppPreferences, suspending until done.
 */
package com.drateto.chat

suspend fun saveAllowedPackagesMenu(appPreferences: AppPreferences, newSet: Set<String>) {
    appPreferences.setAllowedPackages(newSet)
}
