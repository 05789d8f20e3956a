/*
 * Suspends while the given set is stored as the allowed packages.
 */
package com.drateto.chat

suspend fun saveAllowedPackages(appPreferences: AppPreferences, newSet: Set<String>) {
    appPreferences.setAllowedPackages(newSet)
}
