/*
 * Lays out the completion step inside a Column. A large green check icon comes first, followed by
 * BulletItem entries for completion, an optional VIP gift offer and a suggested sign-in. The icon
 * is separated by an 18dp spacer, and each later entry by a 12dp spacer.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.StepCompletionContent(canClaimRegistrationGift: State<Boolean>) {
    // A null contentDescription lets accessibility services treat the icon as decorative.
    Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(72.dp),
        tint = Color(0xFF4CAF50)
    )
    Spacer(modifier = Modifier.height(18.dp))
    BulletItem(
        Icons.Default.CheckCircle,
        "引导完成",
        "权限、触发方式和体验流程都已经配置完成。"
    )
    // Reading the State here means the gift entry and its spacer appear or disappear on
    // recomposition whenever the flag changes.
    if (canClaimRegistrationGift.value) {
        Spacer(modifier = Modifier.height(12.dp))
        BulletItem(
            Icons.Default.Star,
            "注册即送 7 天 VIP",
            "新用户完成注册登录立享 7 天 VIP 体验会员。"
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    BulletItem(
        Icons.Default.ArrowForward,
        "下一步",
        "建议登录账号以同步使用记录与权益。"
    )
}
