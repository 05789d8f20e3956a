/*
 * Runs the first-launch onboarding screen and acts on its callbacks. The screen gets the
 * preferences and account session objects built in onCreate. Two callbacks send the user to grant
 * a permission and start a toast loop that keeps prompting until the permission check passes.
 * Coming back to this activity, or destroying it, cancels that loop. Finishing clears the
 * first-launch flag, then opens the main activity and closes this one.
 */
package com.drateto.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OnboardingActivity : ComponentActivity() {
    private lateinit var appPreferences: AppPreferences
	//账户管理
    private lateinit var accountSessionManager: AccountSessionManager
    
    /**
     * Holds at most one running toast loop; it is replaced on each start and set to null when
     * stopped.
     */
    private var guideJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化核心依赖
		appPreferences = AppPreferences(this)

		accountSessionManager = AccountSessionManager(this)
       
        setContent {
            SettingsTheme {
                OnboardingScreen(								
                    appPreferences = appPreferences,
                    accountSessionManager = accountSessionManager,
					// 完成引导回调
                    onComplete = {
                        lifecycleScope.launch {
                            // These steps run in lifecycleScope, so they are cancelled if the
                            // activity is destroyed before they finish.
                            appPreferences.resetFloatingBallDisplayDefaults() 
                            appPreferences.setIsFirstLaunch(false)
                            startActivity(Intent(this@OnboardingActivity, MainActivity::class.java))
                            finish()
                        }
                    },
                    // 启动悬浮球服务回调
                    onStartFloatingBall = { startFloatingBallService() },
                    // 授予悬浮窗权限回调
                    onRequestOverlay = {
                        startGuideToastLoop(
                            { Settings.canDrawOverlays(this) },
                            "请在列表中找到【会聊】并开启权限"
                        )
                    },
                    // 开启无障碍服务回调
                    onRequestBasic = {
                        startGuideToastLoop(
                            { Utils.isAccessibilityServiceEnabled(this) },
                            "在服务列表中找到【会聊】并开启无障碍服务"
                        )
                    },
					// 打开用户协议链接回调
                    onOpenAgreement = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/agreement")))
                    },
                    // 打开隐私政策链接回调
                    onOpenPrivacy = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/privacy")))
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The user returns from the settings page by resuming this activity, so the prompts only
        // repeat while the user is away.
        stopGuideToastLoop()
    }
	
	override fun onDestroy() {
        super.onDestroy()
        stopGuideToastLoop()
    }

    // 启动授权引导Toast循环
    private fun startGuideToastLoop(checkCondition: () -> Boolean, message: String) {
        // Cancels any earlier loop first, so the overlay and accessibility prompts never run at
        // the same time.
        stopGuideToastLoop()
        guideJob = lifecycleScope.launch {
            while (isActive) {
                // The check runs before each prompt, so a permission that is already granted gets
                // one success toast and no prompt.
                if (checkCondition()) {
                    Toast.makeText(this@OnboardingActivity, "授权成功，请返回应用", Toast.LENGTH_SHORT).show()
                    break
                }
                Toast.makeText(this@OnboardingActivity, message, Toast.LENGTH_LONG).show()
                // Prompts repeat every 3.5 s (at 0, 3.5 and 7 s, and so on) until the check passes
                // or the job is cancelled.
                delay(3500) 
            }
        }
    }

    private fun stopGuideToastLoop() {
        guideJob?.cancel()
        guideJob = null
    }

    // 启动悬浮球Service
    private fun startFloatingBallService() {
        // Any exception from starting the service is printed and swallowed, so onboarding goes on
        // without the floating ball.
        try {
            startService(Intent(this, FloatingBallService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
