/*
 * Five mutually exclusive primary actions an app update can offer.
 */
package com.drateto.chat

internal enum class AppUpdatePrimaryAction {
    Download,
    InProgress,
    Retry,
    Install,
    Unavailable
}
