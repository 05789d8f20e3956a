/*
 * Three time scene kinds: HISTORY, REMINDER and GENERAL.
 */
package com.drateto.chat

enum class TimeScene {
    HISTORY,
    REMINDER,
    GENERAL
}
