package com.drateto.chat

import android.graphics.drawable.Drawable

// ─────────────────────────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────────────────────────

data class AppInfo(
    val label: String,
    val packageName: String,
    val icon: Drawable,
    val accentColor: Int
)
