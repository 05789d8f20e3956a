package com.drateto.chat

/**
 * As a private top-level enum, this is visible only within this file.
 */
private enum class EntitlementStatus {
    Free,
    Vip
}
