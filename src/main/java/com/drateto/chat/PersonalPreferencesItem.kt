/*
 * Shows the personal-preferences card: a gender selector, two punctuation switches and an AI
 * memory switch that needs VIP. Each control shows a value read from the State parameters. Each
 * change launches a coroutine on the given scope that writes to AppPreferences. A control only
 * shows its new value once the State it was given picks up the stored change. The AI memory switch
 * also takes isVip, vipExpireTime, the shake offset and the locked-click callback.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.PersonalPreferencesItem(
    scope: CoroutineScope,
    appPreferences: AppPreferences,
    triggerVipShakeAndSnackbar: () -> Unit,
    vipShakeOffset: Animatable<Float, AnimationVector1D>,
    userGender: State<String>,
    omitPeriod: State<Boolean>,
    replacePunctuationWithSpace: State<Boolean>,
    isVip: State<Boolean>,
    vipExpireTime: State<Long>,
    aiMemoryEnabled: State<Boolean>
) {
    SettingsGroupCard("个人偏好", "face") {
        // 性别选择
        val currentGender = userGender.value
        // Keyed on scope and appPreferences so the handler stays stable. The trailing Unit makes
        // the lambda return Unit instead of the Job from launch, so it fits a (String) -> Unit
        // parameter.
        val onGenderChange = remember(scope, appPreferences) {
            { gender: String ->
                scope.launch { appPreferences.setUserGender(gender) }
                Unit
            }
        }
        GenderSelector(currentGender = currentGender, onGenderChange = onGenderChange)

        SettingsDivider()

        // 省略句尾标点
        val currentOmitPeriod = omitPeriod.value
        val onOmitPeriodChange = remember(scope, appPreferences) {
            { enabled: Boolean ->
                scope.launch { appPreferences.setOmitPeriod(enabled) }
                Unit
            }
        }
        SwitchSetting(
            title = "省略句尾标点",
            subtitle = "复制回复时自动去掉结尾句号",
            checked = currentOmitPeriod,
            onCheckedChange = onOmitPeriodChange
        )

        SettingsDivider()

        // 空格分隔语句
        val currentReplacePunctuationWithSpace = replacePunctuationWithSpace.value
        val onReplacePunctuationChange = remember(scope, appPreferences) {
            { enabled: Boolean ->
                scope.launch { appPreferences.setReplacePunctuationWithSpace(enabled) }
                Unit
            }
        }
        SwitchSetting(
            title = "通过空格分隔语句",
            subtitle = "开启后把回复中的标点符号替换为空格",
            checked = currentReplacePunctuationWithSpace,
            onCheckedChange = onReplacePunctuationChange
        )

        // AI 长期记忆（VIP）
        val isVipActive = isVip.value || vipExpireTime.value > System.currentTimeMillis()

        SettingsDivider()

        // Without an active VIP the switch is always shown as off
        val currentAiMemoryEnabled = if (isVipActive) aiMemoryEnabled.value else false
        // Writes the stored preference even when VIP is inactive, but in that case the switch is
        // disabled and shows false.
        val onAiMemoryChange = remember(scope, appPreferences) {
            { enabled: Boolean ->
                scope.launch { appPreferences.setAiMemoryEnabled(enabled) }
                Unit
            }
        }
        // Keyed on the caller's callback, so a new trigger replaces this wrapper.
        val onVipLockedClick = remember(triggerVipShakeAndSnackbar) {
            { triggerVipShakeAndSnackbar() }
        }
        // Example: isVip false with vipExpireTime one minute ahead counts as active. With an
        // expiry in the past, the switch is disabled and dimmed, and the lock shows. The lock
        // shifts by vipShakeOffset in dp as that value animates. The expiry is checked against the
        // clock only when this recomposes.
        SwitchSetting(
            title = "AI 长期记忆（Beta）",
            subtitle = "开启后，AI 会持续记录聊天信息，后续回复会结合历史记忆进行分析。",
            checked = currentAiMemoryEnabled,
            enabled = isVipActive,
            showLock = !isVipActive,
            autoDimWhenDisabled = true,
            onVipLockedClick = onVipLockedClick,
            lockModifier = Modifier.offset(x = vipShakeOffset.value.dp),
            onCheckedChange = onAiMemoryChange
        )
    }
}
