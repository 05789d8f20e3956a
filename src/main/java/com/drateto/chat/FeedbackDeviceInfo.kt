/*
 * Holds device, system and app build details plus a timestamp, all as strings.
 */
package com.drateto.chat

data class FeedbackDeviceInfo(
    val deviceId: String,
    val deviceModel: String,
    val systemVersion: String,
    val appVersion: String,
    val buildNumber: String,
    val timestamp: String
)
