/*
 * Hosts the app's main screen. On creation it reads the first-launch flag and either hands off to
 * onboarding or builds a layout with two tag-identified fragments (home history and contacts),
 * switched by show/hide beneath a Compose bottom bar. The tab selection lives in
 * selectedIndexState. The bar, notification intents and membership/login intents all write it and
 * then call showFragment. Once the UI exists, each onResume repeats notification handling, the
 * session refresh, the update check and screenshot detection, and starts background memory and
 * reminder jobs. Screenshot detection fills recentScreenshotUriState, which the bar renders as a
 * badge; analyzing or dismissing it records the screenshot as last seen so it is not offered
 * again.
 */
package com.drateto.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 主界面 Activity（单 Activity 多 Fragment）
 *
 * 使用 XML + Compose 底部导航 + Fragment 容器 + show/hide Fragment
 *
 * - Tab 0: 首页（对话历史）
 * - Tab 1: 联系人
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created at the start of onCreate. Every later step that reads preferences, including the
     * restored-fragment path, depends on that happening first.
     */
    lateinit var appPreferences: AppPreferences

    /**
     * Makes initializeMainUi run once, although both the restored-fragment path and the
     * first-launch coroutine call it. onNewIntent and onResume also skip their work until it is
     * true.
     */
    private var hasInitializedMainUi = false

    /**
     * Created in onCreate and used only by refreshSessionState.
     */
    private lateinit var accountSessionManager: AccountSessionManager

    /** 模型服务 API 客户端（版本检查、记忆同步） */
    private val modelApiClient = ModelApiClient()

    /**
     * 当前选中的 Tab 索引状态
     * 0=首页, 1=联系人
     */
    val selectedIndexState: MutableState<Int> = mutableStateOf(0)

    /**
     * Screenshot offered in the bottom badge; null hides the badge. It is always written on the
     * main thread.
     */
    val recentScreenshotUriState: MutableState<Uri?> = mutableStateOf(null)
    /**
     * Held in memory only, so it is emptied when the activity is recreated. After that, the
     * persisted last-seen record alone keeps a screenshot from being offered again.
     */
    private val dismissedScreenshotUris = mutableSetOf<String>()
    /**
     * Limits the runtime prompt to one request per enablement. It is reset whenever detection
     * finds the feature switched off.
     */
    private var hasRequestedImageReadPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before any content exists, so the window stays black while the asynchronous
        // first-launch check runs.
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        window.decorView.setBackgroundColor(android.graphics.Color.BLACK)

        appPreferences = AppPreferences(this)
        accountSessionManager = AccountSessionManager(this)

        // Restored fragments need their container before onStart, so the layout is set up now.
        if (supportFragmentManager.fragments.isNotEmpty()) initializeMainUi(savedInstanceState)

        // 首次启动检测：未完成引导则跳转到 OnboardingActivity
        lifecycleScope.launch {
            // first() suspends until the preference flow emits. Apart from the restored path
            // above, no layout is set until then.
            val isFirst = appPreferences.isFirstLaunch().first()
            if (isFirst) {
                startActivity(Intent(this@MainActivity, OnboardingActivity::class.java))
                // Finishing here means backing out of onboarding does not return to this activity,
                // which has no content yet.
                finish()
                return@launch
            }
            // On the restored path this second call returns at once because hasInitializedMainUi
            // is already true.
            initializeMainUi(savedInstanceState)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets onResume, which reads intent, see these extras instead
        // of the launch intent's.
        setIntent(intent)
        // Runs before the initialization check. Before any fragment is added, it only sets the tab
        // state and commits an empty transaction.
        handleNotificationIntent(intent)
        // 首页 Fragment 需要知道 intent 中是否携带了打开登录/会员 BottomSheet 的意图
        if (!hasInitializedMainUi) return
        // The membership/login extras are not removed here; HomeHistoryFragment reads them itself.
        if (intent.getBooleanExtra(EXTRA_OPEN_MEMBERSHIP_SHEET, false)
            || intent.getBooleanExtra(EXTRA_OPEN_LOGIN_SHEET, false)
        ) {
            // 切换到首页 Tab
            selectedIndexState.value = 0
            showFragment(TAG_HOME)

            // 通知 HomeHistoryFragment 检查并打开会员/登录 Sheet
            val homeFragment = supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeHistoryFragment
            // The safe cast yields null when the fragment is absent, and then nothing is asked.
            homeFragment?.checkPendingSheetFromIntent()
        }
    }

    override fun onResume() {
        super.onResume()
        // On a first launch the coroutine in onCreate may finish after this point. In that case
        // initializeMainUi handles the notification intent itself, so no work is lost.
        if (!hasInitializedMainUi) return

        // 处理通知点击意图，确保切换到正确的 Tab
        handleNotificationIntent(intent)

        // 检查是否需要打开会员/登录 Sheet
        val homeFragment = supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeHistoryFragment
        homeFragment?.checkPendingSheetFromIntent()

        Utils.startFloatingBallServiceIfPermitted(this)
        // Synchronous and only logs. The session refresh, update check and screenshot detection
        // below each launch their own coroutine and return at once.
        checkAccessibilityServiceStatus()
        refreshSessionState()
        checkAppUpdate()
        checkAndDetectLatestScreenshot()

        // 检查记忆同步和触发待提取任务
        lifecycleScope.launch(Dispatchers.IO) {
            // Both calls run in sequence in one IO coroutine, so extraction starts only after the
            // sync call returns.
            MemoryService.syncMemoryTasksIfNeeded(this@MainActivity, modelApiClient, appPreferences)
            MemoryService.checkAndTriggerPendingExtractionsForAllContacts(this@MainActivity, modelApiClient, appPreferences)
        }

        // 检查并发送联系人互动提醒通知，同时补排即将触发的提醒 alarm
        lifecycleScope.launch(Dispatchers.IO) {
            // Due reminders are sent first, and then the upcoming alarms are scheduled.
            NotificationHelper.checkAndSendInteractionReminders(this@MainActivity, appPreferences)
            NotificationHelper.scheduleAllInteractionReminders(this@MainActivity, appPreferences)
        }
    }

    private fun initializeMainUi(savedInstanceState: Bundle?) {
        if (hasInitializedMainUi) return
        hasInitializedMainUi = true

        // Must precede adding fragments to R.id.nav_host_fragment and looking up R.id.bottom_nav.
        setContentView(R.layout.activity_main)

        // 检查并同步记忆
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs in addition to the identical call in onResume.
            MemoryService.syncMemoryTasksIfNeeded(this@MainActivity, modelApiClient, appPreferences)
        }

        // 首次启动时添加 Fragment
        if (savedInstanceState == null) {
            val homeFragment = HomeHistoryFragment()
            val contactsFragment = ContactsFragment()

            // commitNow attaches the fragments synchronously, so the findFragmentByTag lookups at
            // the end of this method and in the bar callbacks find them.
            supportFragmentManager.beginTransaction()
                .add(R.id.nav_host_fragment, homeFragment, TAG_HOME)
                .add(R.id.nav_host_fragment, contactsFragment, TAG_CONTACTS)
                .hide(contactsFragment)
                .commitNow()
        }

        // ComposeView 用于底部导航栏
        val bottomNavView = findViewById<ComposeView>(R.id.bottom_nav)
        bottomNavView.setContent {
            // 待显示的提示文本，显示后清空
            var toastMessage by remember { mutableStateOf("") }
            LaunchedEffect(toastMessage) {
                if (toastMessage.isNotEmpty()) {
                    Toast.makeText(this@MainActivity, toastMessage, Toast.LENGTH_SHORT).show()
                    toastMessage = ""
                }
            }

            SettingsTheme {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 最新截图提示
                    val recentUri = recentScreenshotUriState.value
                    if (recentUri != null) {
                        // Both callbacks re-read the state instead of using recentUri, and return
                        // if it has already been cleared. The state is cleared before the launched
                        // coroutine runs, so the badge disappears at once.
                        RecentScreenshotThumbnailBadge(
                            imageUri = recentUri,
                            onAnalyze = {
                                val currentUri = recentScreenshotUriState.value ?: return@RecentScreenshotThumbnailBadge
                                lifecycleScope.launch {
                                    // Stores the current time, not the screenshot's added time.
                                    // Under the later comparison, only screenshots added after
                                    // this moment count as new.
                                    appPreferences.setLastSeenScreenshot(currentUri.toString(), System.currentTimeMillis())
                                    ReplyPanelLauncher.launchImageAnalysis(
                                        this@MainActivity,
                                        currentUri,
                                        "最新截图",
                                        System.currentTimeMillis()
                                    )
                                }
                                recentScreenshotUriState.value = null
                            },
                            onDismiss = {
                                val currentUri = recentScreenshotUriState.value ?: return@RecentScreenshotThumbnailBadge
                                dismissedScreenshotUris.add(currentUri.toString())
                                lifecycleScope.launch {
                                    // The URI is also kept in dismissedScreenshotUris, so it stays
                                    // hidden even before this write completes.
                                    appPreferences.setLastSeenScreenshot(currentUri.toString(), System.currentTimeMillis())
                                }
                                recentScreenshotUriState.value = null
                            }
                        )
                    }

                    // searchQuery is always passed as "". Each query is sent to both fragments, so
                    // both filter by the same text whichever tab is visible.
                    AppleStyleNavigationBar(
                        selectedIndex = selectedIndexState.value,
                        searchQuery = "",
                        onSearchQueryChange = { query ->
                            (supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeHistoryFragment)?.updateSearchQuery(query)
                            (supportFragmentManager.findFragmentByTag(TAG_CONTACTS) as? ContactsFragment)?.updateSearchQuery(query)
                        },
                        onAiButtonClick = {
                            if (selectedIndexState.value == 1) {
                                (supportFragmentManager.findFragmentByTag(TAG_CONTACTS) as? ContactsFragment)?.openUploadGuideSheet()
                            } else {
                                (supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeHistoryFragment)?.openUploadGuideSheet()
                            }
                        },
                        onItemSelected = { index ->
                            selectedIndexState.value = index
                            when (index) {
                                // Any index other than 0 or 1 updates the state but switches no
                                // fragment.
                                0 -> showFragment(TAG_HOME)
                                1 -> showFragment(TAG_CONTACTS)
                            }
                        }
                    )
                }
            }
        }

        // 启动悬浮球服务（若已授权）
        Utils.startFloatingBallServiceIfPermitted(this)
        // Needed because onNewIntent and onResume skipped intent handling while the flag was
        // false.
        handleNotificationIntent(intent)
    }

    /**
     * 切换到指定 Tab 的 Fragment（使用 show/hide 避免重建）
     */
    fun showFragment(tag: String) {
        // A fragment missing from the manager is skipped, and an unknown tag commits an empty
        // transaction. Unlike the commitNow in initializeMainUi, commit applies the change
        // asynchronously.
        val homeFragment = supportFragmentManager.findFragmentByTag(TAG_HOME)
        val contactsFragment = supportFragmentManager.findFragmentByTag(TAG_CONTACTS)

        val transaction = supportFragmentManager.beginTransaction()

        when (tag) {
            TAG_HOME -> {
                homeFragment?.let { transaction.show(it) }
                contactsFragment?.let { transaction.hide(it) }
            }
            TAG_CONTACTS -> {
                contactsFragment?.let { transaction.show(it) }
                homeFragment?.let { transaction.hide(it) }
            }
        }

        transaction.commit()
    }

    private fun refreshSessionState() {
        lifecycleScope.launch {
            // Failures are only logged; the screen carries on unchanged.
            try { accountSessionManager.refreshSession() } catch (e: Exception) { Log.e("MainActivity", "刷新账号状态失败", e) }
        }
    }

    private fun checkAppUpdate() {
        lifecycleScope.launch {
            try {
                val apiBaseUrl = appPreferences.apiBaseUrl.first()
                val versionInfo = modelApiClient.fetchVersion(apiBaseUrl)
                // The fetched info is stored before the comparison, so it is saved even when no
                // dialog is shown.
                appPreferences.setVersionInfo(versionInfo.latestVersionCode, versionInfo.latestVersionName, versionInfo.downloadUrl, versionInfo.force, versionInfo.minSupportedVersionCode, versionInfo.changelog)
                
                val localVersionCode = try {
                    // If the lookup throws, the local code becomes 0, which is below any positive
                    // latest code.
                    packageManager.getPackageInfo(packageName, 0).versionCode
                } catch (e: Exception) { 0 }

                // Only forced updates open the dialog here. For example, with local 12 and latest
                // 15, force=true shows it, while force=false only saves the info.
                if (localVersionCode < versionInfo.latestVersionCode) {
                    if (versionInfo.force) showUpdateDialog(true)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "版本检查失败", e)
            }
        }
    }

    private fun showUpdateDialog(isForce: Boolean) {
        // The coroutine can resume after the activity starts finishing, and the sheet is not shown
        // then.
        if (isFinishing || isDestroyed) return
        AppUpdateBottomSheetDialogFragment.show(
            supportFragmentManager,
            forceUpdate = isForce
        )
    }

    internal fun checkAndDetectLatestScreenshot() {
        lifecycleScope.launch {
            // A disabled feature clears any badge and re-arms the one-time permission prompt.
            if (!appPreferences.screenshotQuickAnalysisEnabled.first()) {
                recentScreenshotUriState.value = null
                hasRequestedImageReadPermission = false
                return@launch
            }

            // Android 13 (API 33) and later use the media-specific image permission; older
            // versions use external-storage read.
            val imageReadPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (checkSelfPermission(imageReadPermission) != PackageManager.PERMISSION_GRANTED) {
                // Detection stops here. It resumes from onRequestPermissionsResult once access is
                // granted. Access is asked for once, and again after the feature is switched off
                // and on.
                if (!hasRequestedImageReadPermission) {
                    hasRequestedImageReadPermission = true
                    requestPermissions(arrayOf(imageReadPermission), REQUEST_IMAGE_READ_PERMISSION)
                }
                return@launch
            }

            // The screenshot query, preference reads and image load run on IO. Every state write
            // switches back to Main.
            withContext(Dispatchers.IO) {
                val screenshot = ScreenshotDetector.getLatestScreenshot(this@MainActivity)
                if (screenshot == null) {
                    withContext(Dispatchers.Main) {
                        recentScreenshotUriState.value = null
                    }
                    return@withContext
                }

                val uriString = screenshot.uri.toString()
                val lastSeenTimeMs = screenshot.dateAddedMs
                val storedTime = appPreferences.lastSeenScreenshotTime.first()
                val storedUri = appPreferences.lastSeenScreenshotUri.first()

                // A stored time of 0 means no screenshot has been recorded yet. With a 5-minute
                // window, a screenshot added 3 minutes ago (180000 ≤ 300000 ms) is offered. One
                // added 10 minutes ago is not offered and is stored as the baseline for later
                // comparisons.
                val isNewScreenshot = if (storedTime == 0L) {
                    val shouldNotify = System.currentTimeMillis() - lastSeenTimeMs <= FIRST_INSTALL_SCREENSHOT_WINDOW_MS
                    if (!shouldNotify) {
                        appPreferences.setLastSeenScreenshot(
                            uri = uriString,
                            timeMs = lastSeenTimeMs
                        )
                    }
                    shouldNotify
                } else {
                    // The screenshot must be both newer than the stored time and a different URI.
                    lastSeenTimeMs > storedTime && uriString != storedUri
                }

                if (!isNewScreenshot || dismissedScreenshotUris.contains(uriString)) {
                    withContext(Dispatchers.Main) {
                        recentScreenshotUriState.value = null
                    }
                    return@withContext
                }

                // Recorded before the badge is shown, so a later resume will not offer the same
                // screenshot again even if the badge is ignored.
                appPreferences.setLastSeenScreenshot(uriString, lastSeenTimeMs)

                // Loads the thumbnail at 432×608 through Coil's shared loader before the badge
                // appears. runCatching drops any failure, and the badge is still shown.
                runCatching {
                    val loader = Coil.imageLoader(this@MainActivity)
                    val request = ImageRequest.Builder(this@MainActivity)
                        .data(screenshot.uri)
                        .size(432, 608)
                        .allowHardware(true)
                        .build()
                    loader.execute(request)
                }

                withContext(Dispatchers.Main) {
                    recentScreenshotUriState.value = screenshot.uri
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only a grant for this request code re-runs detection. A denial leaves detection stopped,
        // and because hasRequestedImageReadPermission stays true, there is no new prompt until the
        // feature is toggled.
        if (requestCode == REQUEST_IMAGE_READ_PERMISSION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            checkAndDetectLatestScreenshot()
        }
    }

    private fun checkAccessibilityServiceStatus() {
        val isEnabled = isAccessibilityServiceEnabled()
        Log.d("MainActivity", "无障碍服务状态: ${if (isEnabled) "已启用" else "未启用"}")
        if (!isEnabled) Log.w("MainActivity", "请到系统设置中启用无障碍服务以正常使用悬浮球功能")
    }

    private fun isAccessibilityServiceEnabled(): Boolean {
        val settingValue = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // A plain substring check for this app's service component in the system's list of enabled
        // accessibility services.
        return settingValue != null && settingValue.contains("com.drateto.chat/.MyAccessibilityService")
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent ?: return
        // Both "hooks" and "contacts" open tab 1; any other value is left in the intent untouched.
        val targetTab = intent.getStringExtra("EXTRA_OPEN_TAB")
        if (targetTab == "hooks" || targetTab == "contacts") {
            // 通过状态切换 Tab
            selectedIndexState.value = 1
            showFragment(TAG_CONTACTS)
            // Removing the extra keeps later resumes from switching tabs again for the same
            // intent.
            intent.removeExtra("EXTRA_OPEN_TAB")
        }
    }

    companion object {
        /** 打开会员购买 Sheet 的 extra 标记 */
        const val EXTRA_OPEN_MEMBERSHIP_SHEET = "extra_open_membership_sheet"

        /** 打开登录 Sheet 的 extra 标记（由 HomeHistoryFragment.checkPendingSheetFromIntent 消耗） */
        const val EXTRA_OPEN_LOGIN_SHEET = "extra_open_login_sheet"

        /**
         * Matched in onRequestPermissionsResult to recognise the image-read request.
         */
        private const val REQUEST_IMAGE_READ_PERMISSION = 1002
        /**
         * 5 × 60 × 1000 = 300000 ms, used only when no screenshot has been recorded yet.
         */
        private const val FIRST_INSTALL_SCREENSHOT_WINDOW_MS = 5 * 60 * 1000L
        /**
         * These tags are how every lookup finds the fragments, including after the FragmentManager
         * restores them.
         */
        private const val TAG_HOME = "fragment_home"
        private const val TAG_CONTACTS = "fragment_contacts"
    }
}
