/*
 * Fixed settings sections, each with a display title, subtitle and icon symbol name.
 */
package com.drateto.chat

internal enum class SettingsSection(
    val title: String,
    val subtitle: String,
    val iconSymbol: String
) {
    Profile("个人偏好", "回复风格与输出习惯", "face"),
    FloatingBall("悬浮球与交互", "系统权限、白名单、大小与透明度", "bubble_chart"),
    About("关于应用", "版本信息、协议与反馈", "info"),
    Developer("开发者选项", "接口环境与自定义地址", "code")
}
