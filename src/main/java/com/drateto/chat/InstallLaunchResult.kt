/*
 * Reports whether an install launch started, needs unknown-sources permission, or failed with a
 * reason.
 */
package com.drateto.chat

sealed interface InstallLaunchResult {
    data object Started : InstallLaunchResult
    data object NeedsUnknownSourcesPermission : InstallLaunchResult
    data class Failed(val reason: String) : InstallLaunchResult
}
