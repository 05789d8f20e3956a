package com.drateto.chat

// ─────────────────────────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────────────────────────

data class AnalysisModel(
    val type: String = "analysis",
    val subtext: String,
    val taboo: String,
    val signal: Boolean = false,
    val situation: String = "",
    val intent: String = "",
    val strategy: String = "",
    val language: String = "",
    val emotion: String = "",
    val contactName: String = "",
    val conversationSummary: String = ""
) : ReplyModel
