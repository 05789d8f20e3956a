/*
 * Defines the app's colour palette as getter-backed extension properties on Color.Companion, so
 * call sites can write Color.sheetBackground. It also declares top-level colour constants for the
 * home settings, settings and contacts screens, several of which reuse those palette values.
 */
package com.drateto.chat

import androidx.compose.ui.graphics.Color

// ═════════════════════════════════════════════════════════════════════════════
// COLORS
// ═════════════════════════════════════════════════════════════════════════════

val Color.Companion.sheetBackground get() = Color(0xFF1C1C1E)
val Color.Companion.cardBackground get() = Color(0xFF2C2C2E)
val Color.Companion.purpleText get() = Color(0xFFAB94FF)
val Color.Companion.purple get() = purpleText
val Color.Companion.appPrimaryPurple get() = Color(0xFF9E89F7)
val Color.Companion.pink get() = Color(0xFFFF2D55)
val Color.Companion.blue get() = Color(0xFF007AFF)
val Color.Companion.tabContainerBackground get() = Color(0xFF18181A)

/**
 * Without the JvmName, each capitalised alias would compile to the same JVM getter name as its
 * lowercase original, and the two declarations would clash.
 */
@get:JvmName("getSheetBackgroundColor") val Color.Companion.SheetBackground get() = sheetBackground
@get:JvmName("getCardBackgroundColor") val Color.Companion.CardBackground get() = cardBackground
@get:JvmName("getPurpleTextColor") val Color.Companion.PurpleText get() = purpleText

// Text and card colours of the home settings sheets, the settings screen and the contacts tab
val HomeSettingsPrimaryText = Color.White
val HomeSettingsSecondaryText = Color(0xFF8E8E93)
/**
 * Tied to Color.cardBackground, so changing that value also changes this card and ContactsCardBg.
 */
val HomeSettingsCardBackground = Color.cardBackground
val HomeVipPillColor = Color(0xFFFFC857)
val SettingsPrimaryTextColor = Color.White
val SettingsSecondaryTextColor = Color(0xFF8E8E93)
val ContactsCardBg = Color.cardBackground
val ContactsCardBg2 = Color(0xFF3A3A3C)
val ContactsPrimary = Color.appPrimaryPurple
val ContactsTextSecondary = Color(0xFF8E8E93)
