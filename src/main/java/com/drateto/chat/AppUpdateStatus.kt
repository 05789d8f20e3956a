/*
 * Closed set of update states; Failed always carries a reason and Downloading optionally, so
 * when-expressions can be exhaustive.
 */
package com.drateto.chat

internal sealed interface AppUpdateStatus {
    data object Idle : AppUpdateStatus
    data object Pending : AppUpdateStatus
    data class Downloading(val reason: String? = null) : AppUpdateStatus
    data object Downloaded : AppUpdateStatus
    data class Failed(val reason: String) : AppUpdateStatus
}
