/*
 * Renders the centered body of a screenshot-analysis overlay: a title, then either a spinner with
 * loadingText while error is null, or the error message with a cancel button and one primary
 * action. The primary action comes from an ordered chain of checks on the error text, so the first
 * match wins. When a navigation callback is absent, that action falls back to onCancel.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 截图分析中/错误时的内容区（居中样式）。
 * - 错误：展示文案 + 底部按钮（取消 + 去登录 / 好的 / 解锁会员 / 重试）。
 * - 加载中：转圈 + 加载文案。
 */
@Composable
fun ColumnScope.ScreenshotAnalyzingContent(
    loadingText: String,
    error: String?,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onNavigateToActivation: (() -> Unit)?,
    onNavigateToLogin: (() -> Unit)?
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "截图识别与分析",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )

        // Any non-null error switches to the error layout and hides the spinner; loadingText is
        // shown only while error is null.
        if (error != null) {
            Text(
                text = error,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
            // 根据错误类型决定主操作按钮的文案与点击行为
            val (buttonLabel, onClick) = when {
                // Checked first, so an error that isUnauthorizedError accepts gets the login
                // button even if its text also holds entitlement keywords.
                isUnauthorizedError(null, error) -> "去登录" to {
                    // 传了 onNavigateToLogin 就去登录页；没传则仅关闭拦截层
                    if (onNavigateToLogin != null) onNavigateToLogin() else onCancel()
                }
                // Dismissable errors offer only closing, so both buttons end up calling onCancel.
                isDismissableError(null, error) -> "好的" to onCancel
                else -> {
                    // 权益不足 / 需要会员 → 解锁会员（没传会员页则仅关闭）；其它错误 → 重试
                    val isEntitlementError = error.contains("解锁") || error.contains("额度") || error.contains("会员")
                    // Plain substring match: an error such as "额度不足" contains "额度", so the button
                    // reads 解锁会员 unless an earlier branch matched.
                    if (isEntitlementError) {
                        "解锁会员" to {
                            if (onNavigateToActivation != null) onNavigateToActivation() else onCancel()
                        }
                    } else {
                        "重试" to onRetry
                    }
                }
            }
            // 底部左右排开：左侧「取消」/ 右侧主操作(好的/去登录/解锁会员/重试)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, splitting the row width evenly after the 12dp gap.
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f)
                ) { Text("取消") }
                Button(
                    onClick = onClick,
                    modifier = Modifier.weight(1f)
                ) { Text(buttonLabel) }
            }
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = loadingText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
