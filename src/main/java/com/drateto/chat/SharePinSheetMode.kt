/*
 * Two share pin sheet modes, Intro declared before Confirm.
 */
package com.drateto.chat

internal enum class SharePinSheetMode {
    Intro,
    Confirm
}
