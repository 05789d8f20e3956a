/*
 * Defines the fixed set of sections on the home settings screen, each carrying a user-facing
 * title, a subtitle summarising its contents, and an outlined Material icon. The declaration order
 * of the entries sets each entry's ordinal and its position in the enum's entries list.
 */
package com.drateto.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BubbleChart
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The title, subtitle and icon are fixed per entry, so changing any of them means editing the
 * constructor arguments below.
 */
enum class HomeSettingsSection(
    val title: String,
    val subtitle: String,
    val icon: ImageVector
) {
    Profile("个人资料", "性别偏好", Icons.Outlined.Person),
    ChatPreferences("聊天偏好", "内容生成偏好与文本格式", Icons.Outlined.Tune),
    ChatMemory("使用设置", "截图快捷分析与记忆策略", Icons.Outlined.Psychology),
    Notification("通知功能", "回复备忘与互动提醒通知", Icons.Outlined.Notifications),
    FloatingBall("悬浮球与交互", "系统权限、白名单、大小与透明度", Icons.Outlined.BubbleChart),
    About("关于应用", "版本信息、协议与反馈", Icons.Outlined.Info),
    Developer("开发者选项", "接口环境与自定义地址", Icons.Outlined.Code)
}
