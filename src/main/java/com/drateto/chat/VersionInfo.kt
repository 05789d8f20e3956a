package com.drateto.chat

/**
 * 版本信息模型
 */
data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val force: Boolean,
    val minSupportedVersionCode: Int,
    val downloadUrl: String,
    val changelog: String
)
