package com.drateto.chat

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** One point of a guide step: an icon, a title and a line of explanation. */
@Composable
fun BulletItem(icon: ImageVector, title: String, description: String) {
    Row {
        Icon(icon, contentDescription = null, tint = Color.PurpleText, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(description, color = HomeSettingsSecondaryText, fontSize = 13.sp)
        }
    }
}

@Composable
fun StepSectionCard(horizontalAlignment: Alignment.Horizontal = Alignment.Start, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(20.dp), color = Color.CardBackground, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), horizontalAlignment = horizontalAlignment, content = content)
    }
}

/**
 * First-run guide: consent, gender, overlay and accessibility permissions, trigger mode, the
 * experience guide, then login or guest. Each step moves on with its own button.
 */
@Composable
fun OnboardingScreen(
    appPreferences: AppPreferences,
    accountSessionManager: AccountSessionManager,
    onComplete: () -> Unit,
    onStartFloatingBall: () -> Unit,
    onRequestOverlay: () -> Unit,
    onRequestBasic: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableIntStateOf(0) }
    val gender by appPreferences.userGender.collectAsState("")
    val canClaimGift = appPreferences.canClaimRegistrationGift.collectAsState(false)
    val triggerMode = remember { mutableStateOf(TriggerMode.FloatingBall) }
    val showLogin = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val guideLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) step.intValue = 6
    }
    Surface(color = Color.SheetBackground, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier.statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            val title = listOf("欢迎使用", "你的性别", "悬浮窗权限", "无障碍服务", "触发方式", "体验一下", "全部就绪")[step.intValue]
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            when (step.intValue) {
                0 -> {
                    Text("继续使用前，请阅读并同意用户协议与隐私政策。", color = HomeSettingsSecondaryText)
                    Row {
                        TextButton(onClick = onOpenAgreement, content = lambda3)
                        TextButton(onClick = onOpenPrivacy, content = lambda2)
                    }
                    Button(onClick = { scope.launch { recordConsentAndAdvance(appPreferences, step) } }, Modifier.fillMaxWidth().testTag("onboarding_agree"), content = lambda1)
                }
                1 -> {
                    HomeGenderSelector(gender) { scope.launch { appPreferences.setUserGender(it) } }
                    Button(onClick = { step.intValue = 2 }, Modifier.fillMaxWidth(), enabled = gender.isNotBlank()) { Text("下一步") }
                }
                2 -> {
                    lambda6(this)
                    Button(onClick = { onRequestOverlay(); Utils.openOverlaySettings(context) }, Modifier.fillMaxWidth(), content = lambda11)
                    OutlinedButton(onClick = { step.intValue = 3 }, Modifier.fillMaxWidth().testTag("onboarding_later"), content = lambda12)
                }
                3 -> {
                    BulletItem(androidx.compose.material.icons.Icons.Default.Info, "读取聊天窗口", "截屏并识别当前聊天，用于生成回复建议。")
                    Button(onClick = { onRequestBasic(); Utils.openAccessibilitySettings(context) }, Modifier.fillMaxWidth(), content = lambda4)
                    OutlinedButton(onClick = { onStartFloatingBall(); step.intValue = 4 }, Modifier.fillMaxWidth()) { Text("下一步") }
                }
                4 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(triggerMode.value == TriggerMode.FloatingBall, { triggerMode.value = TriggerMode.FloatingBall }, { Text("悬浮球") })
                        FilterChip(triggerMode.value == TriggerMode.Share, { triggerMode.value = TriggerMode.Share }, { Text("分享截图") })
                    }
                    Button(onClick = {
                        scope.launch { appPreferences.setFloatingBallEnabled(triggerMode.value == TriggerMode.FloatingBall) }
                        step.intValue = 5
                    }, Modifier.fillMaxWidth()) { Text("下一步") }
                }
                5 -> {
                    LaunchedEffect(Unit) {
                        guideLauncher.launch(ExperienceGuideActivity.createIntent(context, useSavedGender = true, skipAgreement = true))
                    }
                    lambda10(this)
                    TextButton(onClick = { step.intValue = 6 }) { Text("跳过") }
                }
                else -> {
                    StepCompletionContent(canClaimGift)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { showLogin.value = true }, Modifier.fillMaxWidth()) { StepCompletionButtonText(canClaimGift) }
                    TextButton(onClick = onComplete, Modifier.fillMaxWidth().testTag("onboarding_guest"), content = lambda15)
                }
            }
        }
        SnackbarHost(snackbarHostState)
    }
    if (showLogin.value) {
        LoginBottomSheet(accountSessionManager, snackbarHostState, onDismiss = { showLogin.value = false }, onLoginSuccess = {
            showLogin.value = false
            onComplete()
        })
    }
}
