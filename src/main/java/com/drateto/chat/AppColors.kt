package com.drateto.chat

import androidx.compose.ui.graphics.Color

// ═════════════════════════════════════════════════════════════════════════════
// COLORS
// ═════════════════════════════════════════════════════════════════════════════

val Color.Companion.sheetBackground get() = Color(0xFF1C1C1E)
val Color.Companion.cardBackground get() = Color(0xFF2C2C2E)
val Color.Companion.purpleText get() = Color(0xFFAB94FF)
/**
 * Alias of purpleText, so editing purpleText changes both.
 */
val Color.Companion.purple get() = purpleText
/**
 * A separate shade from purpleText; changing either leaves the other as it is.
 */
val Color.Companion.appPrimaryPurple get() = Color(0xFF9E89F7)
val Color.Companion.pink get() = Color(0xFFFF2D55)
val Color.Companion.blue get() = Color(0xFF007AFF)
val Color.Companion.tabContainerBackground get() = Color(0xFF18181A)
