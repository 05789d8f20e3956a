/*
 * Runs a draggable overlay ball as an Android service: it adds a window over other apps, keeps the
 * ball docked at a screen edge or shrunk into a half-hidden edge tab, and on a tap or long press
 * hides itself and starts a screenshot task built on the accessibility service. Settings arrive
 * through AppPreferences flows collected in serviceScope. Visibility is driven by the callback
 * registered with FloatingBallVisibilityManager, which calls showFloatingBall and
 * hideFloatingBall. Dragging reveals a bottom overlay with two drop slots; releasing over one sets
 * a dismiss mode that blocks showFloatingBall until a foreground change clears it. All geometry
 * lives in one WindowManager.LayoutParams object that touch handling and every ValueAnimator
 * change directly, so each method that starts a transition first cancels the one held in
 * activeTransitionAnimator.
 */
package com.drateto.chat

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.animation.ValueAnimator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 悬浮球服务类
 * 提供全局悬浮球功能，支持拖动、吸边、点击生成回复等功能
 */
class FloatingBallService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    /**
     * Main-looper handler for the long-press timer, screenshot timeouts, the delayed visibility
     * refresh and toasts, so those callbacks run on the UI thread whichever thread posts them.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child, such as one preference collector, from cancelling the
     * others. Dispatchers.Main lets the coroutines touch views and WindowManager directly. The
     * scope is cancelled in onDestroy.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 配置属性 - 从 AppPreferences 动态加载
    private lateinit var appPreferences: AppPreferences

    /**
     * Compose state read inside setContent, so each write from updateTheme recomposes the ball
     * with the dark or light color scheme.
     */
    private val isDarkTheme = mutableStateOf(false)                      // 当前主题状态
    /**
     * Compose-side copy of currentSizeDp, passed as the size of FloatingBallContent;
     * updateFloatingBallSize writes both together.
     */
    private val currentBallSize = mutableStateOf(48.dp)                   // 当前球体尺寸
    /**
     * Read through .value inside the composition as isLoading. stopLoadingAnimation clears it, and
     * so does every application of the minimized or restored appearance.
     */
    internal val isBallLoading = mutableStateOf(false)                    // 是否正在处理中
    /**
     * Kept in sync by the vibrationEnabled collector and checked before every vibration call.
     */
    internal var isVibrationEnabled = true                                  // 是否开启震动反馈
    /**
     * Alpha of the full ball. Minimize and restore animate between this and minimizedAlpha. It is
     * stored even while minimized so that the next restore or snap returns to it.
     */
    internal var currentBallAlpha = 0.7f                                    // 当前球体透明度
    /**
     * Plain-float source of truth for the ball diameter. Snap, restore, the entrance animation and
     * the default position all read it through dpToPx, so a size change made while minimized still
     * applies afterwards.
     */
    private var currentSizeDp = 48f                                        // 当前球体尺寸（dp）
    /**
     * "ball" is the only value compared here. Together with runtimeMinimized it decides, through
     * shouldShowFloatingBallAsMinimized, whether the ball appears as the edge tab.
     */
    internal var preferredDisplayMode = "ball"
    /**
     * Alpha and the width and height in dp of the edge tab, fed from preferences;
     * applyMinimizedAppearance converts the sizes to pixels each time it runs.
     */
    internal var minimizedAlpha = 0.2f
    internal var minimizedWidthDp = 30f
    internal var minimizedHeightDp = 35f
    /**
     * Set by a drop on a slot. showFloatingBall refuses to show while shouldAllowFloatingBallShow
     * rejects it, and maybeClearFloatingBallDismissMode rewrites it on every visibility change.
     */
    private var dismissMode: FloatingBallDismissMode = FloatingBallDismissMode.NONE
    /**
     * Reset to false on every drop and fed back into
     * resolveFloatingBallDismissModeAfterForegroundChange, which returns its next value together
     * with the next mode.
     */
    private var hasLeftAllowedAppSinceDismiss = false
    /**
     * One-shot flag. A drop sets it, and applyDefaultFloatingBallPositionIfNeeded consumes it on
     * the next show, so a dismissed ball reappears at the default spot rather than in the drop
     * slot.
     */
    private var shouldRestoreDefaultPositionOnNextShow = false

    /**
     * Converted to pixels and handed to shouldMinimizeFloatingBallFromRelease when a drag is
     * released.
     */
    private val minimizeThresholdDp = 20f

    // 状态标志
    internal var isMinimized = false                      // 球体是否处于最小化状态
    /**
     * Side used by the current minimized look. When runtimeMinimized is true, the persisted
     * runtimeMinimizedOnLeft overrides it in applyEffectiveDisplayMode and showFloatingBall.
     */
    internal var minimizedOnLeft = false                   // 最小化时球体是否在屏幕左侧
    /**
     * Mirrors the persisted runtime flag. persistRuntimeMinimizedState writes both the field and
     * the preference, and the preference collector writes the stored value back here.
     */
    internal var runtimeMinimized = false                  // 当前运行时实际是否处于半隐藏态
    internal var runtimeMinimizedOnLeft = false            // 当前运行时半隐藏球体所在侧
    /**
     * Becomes true once the finger passes MOVEMENT_THRESHOLD_DP on either axis and stays true
     * until the next ACTION_DOWN. It decides at release between drop or snap handling and a tap.
     */
    private var isMoving = false                          // 球体是否正在移动
    /**
     * Busy flag that stops a tap or long press from starting while a screenshot job or restore is
     * running. It is set when work starts and cleared by restore, showFloatingBall, the timeout
     * runnables or the early-exit paths.
     */
    internal var isProcessing = false                     // 是否正在处理
    private var isStoppingByUser = false                  // 是否由用户主动停止
    private var isCloseTargetHighlighted = false
    private var isCloseTargetAttracting = false
    /**
     * Slot currently under the ball during a drag. It is compared on each move so vibration fires
     * only when it changes, and animateCloseIntoTargetAndStop reads it to choose the slot to fly
     * into.
     */
    private var highlightedDropAction: FloatingBallDropAction? = null

    // 触摸交互相关
    private var initialX = 0                              // 初始 X 坐标
    /**
     * Window position and raw touch point captured at ACTION_DOWN. Each move sets the window to
     * the initial position plus the total raw delta, so rounding errors do not pile up across
     * events.
     */
    private var initialY = 0                              // 初始 Y 坐标
    private var initialTouchX = 0f                        // 初始触摸 X 坐标
    private var initialTouchY = 0f                        // 初始触摸 Y 坐标
    /**
     * Pending long-press callback, kept so that cancelLongPressDetection removes exactly this
     * runnable from mainHandler.
     */
    private var longPressRunnable: Runnable? = null       // 长按检测任务

    // 服务组件
    private lateinit var windowManager: WindowManager     // 窗口管理器
    /**
     * Null until createFloatingBall inflates it, and null again after a failed add or after
     * removeFloatingBall; most methods return early when it is null.
     */
    private var floatingView: View? = null                // 悬浮球视图
    /**
     * Window params of the ball. Drags, resizes and every animator write x, y, width and height
     * here and then push them with updateViewLayout. They stay null until the creation coroutine
     * builds them.
     */
    private var layoutParams: WindowManager.LayoutParams? = null  // 窗口布局参数
    /**
     * Bottom gradient strip shown behind the drop slots while dragging. Its window is not
     * touchable, so it never takes the drag away from the ball.
     */
    private var closeTargetBackdropView: View? = null
    private var closeTargetView: View? = null             // 双动作露出区域视图
    private var closeTargetLayoutParams: WindowManager.LayoutParams? = null
    private var closeTargetHintView: TextView? = null
    /**
     * The two round slots inside closeTargetView: the left one maps to CLOSE_UNTIL_APP_OPEN and
     * the right one to HIDE_UNTIL_NEXT_ALLOWED_APP.
     */
    private var closeDismissTargetView: FrameLayout? = null
    private var hideDismissTargetView: FrameLayout? = null
    private var replyGenerator: ReplyGenerator? = null    // 回复生成器
    private var vibrator: Vibrator? = null                // 震动器
    /**
     * Captured once in onCreate. onConfigurationChanged only updates the theme, so edge, slot and
     * clamp math keeps using these values.
     */
    private var screenWidth = 0                           // 屏幕宽度
    private var screenHeight = 0                          // 屏幕高度
    /**
     * The running geometry animator, if any. cancelActiveTransition stops it before a drag or a
     * new transition, so two animators never write layoutParams at the same time.
     */
    private var activeTransitionAnimator: ValueAnimator? = null

    /**
     * The getter reads lifecycleRegistry only when called, so declaring the registry further down
     * works.
     */
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    /**
     * Advanced by hand in onCreate and onDestroy. With the saved-state and ViewModel owners below,
     * it lets the service stand in as the ViewTree owner that the overlay's ComposeView needs.
     */
    private val lifecycleRegistry:  LifecycleRegistry = LifecycleRegistry(this)
    /**
     * Saved-state controller tied to this owner; it is restored in onCreate before the lifecycle
     * advances.
     */
    private val savedStateRegistryController:  SavedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * Cleared in onDestroy after the lifecycle reaches DESTROYED.
     */
    private val _viewModelStore = ViewModelStore()
    override val viewModelStore:  ViewModelStore
        get() = _viewModelStore

    @Suppress("unused")
    companion object {
        private const val TAG = "FloatingBallService"
        /**
         * Width of the edge strip where a touch is left to the system back gesture. The entrance
         * animation also uses it as how far the ball overshoots toward the screen center.
         */
        private const val BACK_GESTURE_EDGE_DP = 18f
        /**
         * Radius within which a dragged ball is pulled onto a slot and the slot highlights. It is
         * larger than CLOSE_TARGET_DROP_RADIUS_DP, which decides what a release does.
         */
        private const val CLOSE_TARGET_ATTRACTION_RADIUS_DP = 118f
        private const val CLOSE_TARGET_BOTTOM_MARGIN_DP = 100f
        private const val CLOSE_TARGET_CONTAINER_SIZE_DP = 116f
        private const val CLOSE_TARGET_DROP_RADIUS_DP = 86f
        private const val CLOSE_TARGET_HINT_SPACE_DP = 48f
        private const val CLOSE_TARGET_SIZE_DP = 82f
        /**
         * Distance between the two slot centers; each slot sits half of this to the left or right
         * of the screen center.
         */
        private const val CLOSE_TARGET_SLOT_SPACING_DP = 112f
        /**
         * Delay in ms before the Handler-based long-press detector fires.
         */
        private const val LONG_PRESS_THRESHOLD = 800L
        /**
         * How far the minimized tab is pushed past the screen edge.
         */
        private const val MINIMIZED_EDGE_BLEED_DP = 10f
        /**
         * Drag threshold in dp, applied to each axis separately.
         */
        private const val MOVEMENT_THRESHOLD_DP = 20f
        private const val NOTIFICATION_CHANNEL_ID = "floating_ball_channel"
        private const val NOTIFICATION_ID = 1001
        private const val RESTORE_ANIMATION_DURATION = 560L
        /**
         * How long a screenshot job may take, in ms, before its timeout runnable clears the busy
         * flag.
         */
        private const val SCREENSHOT_TIMEOUT_MS = 10000L
        private const val SHOW_ANIMATION_DURATION = 520L
        private const val SNAP_ANIMATION_DURATION = 460L
        /**
         * Padding added to the intermediate bulge of the minimize animation, and the inset used
         * for that bulge.
         */
        private const val TRANSITION_OVERSHOOT_DP = 8f
    }

    /**
     * 服务创建生命周期函数
     * 初始化服务组件和异常处理
     */
    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "FloatingBallService 创建")
        // The registry has to be restored before the lifecycle moves on, so performRestore runs
        // before ON_CREATE. With no saved bundle it starts empty.
        savedStateRegistryController.performRestore(null)
        // Going straight to STARTED lets the ComposeView compose as soon as it is attached. The
        // lifecycle stays STARTED until onDestroy.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)

        appPreferences = AppPreferences(this)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Metrics come from the deprecated default-display API; widthPixels and heightPixels
        // reflect the orientation at this moment.
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // createFloatingBall only inflates the view synchronously. Its window is added in a
        // Main-dispatched coroutine that runs after onCreate returns, so the close-target windows
        // created next are added before the ball.
        createFloatingBall()
        createCloseTarget()

        initReplyGenerator()

        // 清理可能遗留的常驻通知
        dismissOngoingNotification()

        // Starts one collector per setting. They feed the display-mode fields here and the
        // enabled, always-show and allowed-package inputs of FloatingBallVisibilityManager.
        observeSettings()
        // Each visibility change first lets the dismiss mode react to the current foreground
        // package, so a dismissed ball can become showable in the same callback that asks to show
        // it.
        FloatingBallVisibilityManager.onVisibilityChanged = { visible ->
            maybeClearFloatingBallDismissMode(
                FloatingBallVisibilityManager.getCurrentForegroundPackage()
            )
            if (visible) {
                showFloatingBall()
                // In preview, a minimized ball is brought back to full size, but only when the
                // preference is "ball". restore() with its default argument also writes the
                // cleared runtime-minimized flag to preferences.
                if (
                    FloatingBallVisibilityManager.isFloatingBallPreviewVisible() &&
                    isMinimized &&
                    preferredDisplayMode == "ball"
                ) {
                    restore()
                }
            } else {
                hideFloatingBall()
            }
        }
        // Requests the first visibility evaluation 300 ms after creation; by then the main-thread
        // coroutine that adds the window has had a chance to run.
        mainHandler.postDelayed({
            FloatingBallVisibilityManager.requestVisibilityRefresh()
        }, 300)
    }

    /**
     * 服务启动命令处理
     * @param intent 启动意图
     * @param flags 标志位
     * @param startId 启动ID
     * @return 服务重启行为
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "FloatingBallService 启动")

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used.
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only colors follow a configuration change; size and screen metrics are left as they are.
        updateTheme()
    }

    /**
     * Sets the Compose theme state and recolors the background GradientDrawable in place with the
     * resolved fill and a 2dp stroke. If the background is some other drawable type, only the
     * Compose theme changes.
     */
    private fun updateTheme() {
        floatingView?.let { view ->
            val bgView = view.findViewById<View>(R.id.floatingBallBackground)
            val isDarkMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            isDarkTheme.value = isDarkMode
            val colors = resolveFloatingBallThemeColors()

            try {
                val background = bgView.background
                if (background is GradientDrawable) {
                    background.setColor(colors.fillColor)
                    val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
                    background.setStroke(strokeWidth, colors.strokeColor)
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新主题颜色失败", e)
            }
        }
    }

    /**
     * Chooses the light or dark fill and stroke resources from the night bits of uiMode and
     * returns them as resolved color ints. Every transition uses these as its full-ball end
     * colors.
     */
    private fun resolveFloatingBallThemeColors(): FloatingBallThemeColors {
        val isDarkMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val fillColorRes = if (isDarkMode) R.color.floating_ball_bg_dark else R.color.floating_ball_bg_light
        val strokeColorRes = if (isDarkMode) R.color.floating_ball_stroke_dark else R.color.floating_ball_stroke_light
        return FloatingBallThemeColors(
            fillColor = ContextCompat.getColor(this, fillColorRes),
            strokeColor = ContextCompat.getColor(this, strokeColorRes)
        )
    }

    /**
     * 服务销毁时的清理工作
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "FloatingBallService 销毁")

        // Cancelling the scope stops every preference collector and any running screenshot-task
        // coroutine before the views are removed.
        serviceScope.cancel()
        // Unregistering keeps the visibility manager from calling show or hide on a destroyed
        // service.
        FloatingBallVisibilityManager.onVisibilityChanged = null
        removeFloatingBall()
        try {
            // ON_DESTROY also disposes the ComposeView's composition, because setupComposeContent
            // uses DisposeOnViewTreeLifecycleDestroyed.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            _viewModelStore.clear()
        } catch (e: Exception) {
            Log.e(TAG, "Lifecycle destroy failed", e)
        }
    }

    /**
     * 清理可能遗留的常驻通知
     */
    private fun dismissOngoingNotification() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)

            // 额外清理：取消遗留的常驻通知
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.e(TAG, "清理常驻通知失败", e)
        }
    }

    /**
     * 观察设置变化
     */
    private fun observeSettings() {
        // Each collect suspends for the life of serviceScope, so every setting needs its own
        // launch.
        serviceScope.launch {
            appPreferences.floatingBallSize.collect { size ->
                updateFloatingBallSize(size)
            }
        }

        serviceScope.launch {
            appPreferences.floatingBallAlpha.collect { alpha ->
                updateFloatingBallAlpha(alpha)
            }
        }

        serviceScope.launch {
            // The display mode and the five minimized-related values all end in
            // applyEffectiveDisplayMode, so changing any of them re-evaluates the look and applies
            // the minimized appearance without animation.
            appPreferences.floatingBallDisplayMode.collect { mode ->
                preferredDisplayMode = mode
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            appPreferences.floatingBallRuntimeMinimized.collect { minimized ->
                runtimeMinimized = minimized
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            appPreferences.floatingBallRuntimeMinimizedOnLeft.collect { onLeft ->
                runtimeMinimizedOnLeft = onLeft
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            appPreferences.minimizedFloatingBallAlpha.collect { alpha ->
                minimizedAlpha = alpha
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            appPreferences.minimizedFloatingBallWidth.collect { width ->
                minimizedWidthDp = width
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            appPreferences.minimizedFloatingBallHeight.collect { height ->
                minimizedHeightDp = height
                applyEffectiveDisplayMode()
            }
        }

        serviceScope.launch {
            // These three only forward values to FloatingBallVisibilityManager; the service reacts
            // to visibility only through the callback registered in onCreate.
            appPreferences.alwaysShowFloatingBall.collect { alwaysShow ->
                FloatingBallVisibilityManager.setAlwaysShowEnabled(alwaysShow)
            }
        }

        serviceScope.launch {
            appPreferences.floatingBallEnabled.collect { enabled ->
                FloatingBallVisibilityManager.setGlobalEnabled(enabled)
            }
        }

        serviceScope.launch {
            appPreferences.vibrationEnabled.collect { enabled ->
                isVibrationEnabled = enabled
            }
        }

        serviceScope.launch {
            appPreferences.allowedPackages.collect { allowedApps ->
                FloatingBallVisibilityManager.updateAllowedPackages(allowedApps)
            }
        }
    }

    /**
     * 更新悬浮球大小
     * @param sizeDp 新的尺寸（dp）
     */
    internal fun updateFloatingBallSize(sizeDp: Float) {
        // 更新Compose状态，驱动UI重绘
        currentSizeDp = sizeDp
        currentBallSize.value = sizeDp.dp

        // While minimized, only the stored size changes. Restore, snapToEdge and the entrance
        // animation read currentSizeDp later, so the tab keeps its own size for now.
        if (isMinimized) {
            return
        }

        floatingView?.let { view ->
            val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, resources.displayMetrics).toInt()

            // 查找背景视图并更新大小
            val bgView = view.findViewById<View>(R.id.floatingBallBackground)
            // Both the inner background view and the window need the new size; resizing only the
            // window params would leave the drawn circle at its old size.
            bgView?.layoutParams?.apply {
                width = sizePx
                height = sizePx
            }
            bgView?.requestLayout()

            // 更新窗口布局参数的大小
            layoutParams?.apply {
                width = sizePx
                height = sizePx
            }

            // 更新布局以应用新大小
            try {
                // updateViewLayout throws for a view that is not attached, for example before the
                // creation coroutine has added it. The catch then also skips the snap that keeps a
                // resized ball flush with its edge.
                windowManager.updateViewLayout(view, layoutParams)
                Log.d(TAG, "悬浮球大小已更新: ${sizeDp}dp")
                // 确保悬浮球保持在侧边
                snapToEdge()
            } catch (e: Exception) {
                Log.e(TAG, "更新悬浮球大小失败", e)
            }
        }
    }

    /**
     * 更新悬浮球透明度
     * @param alpha 新的透明度（0-1）
     */
    internal fun updateFloatingBallAlpha(alpha: Float) {
        currentBallAlpha = alpha
        // While minimized, the view alpha belongs to minimizedAlpha, so the new value is only
        // stored for the next restore or snap.
        if (isMinimized) {
            return
        }
        floatingView?.alpha = alpha
        Log.d(TAG, "悬浮球透明度已更新: $alpha")
    }

    /**
     * 创建悬浮球视图
     * 加载布局、设置触摸监听器、添加到窗口管理器
     */
    private fun createFloatingBall() {
        try {
            // Inflated with a null parent, so the layout params of the XML root are dropped; the
            // window params built below set the size.
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_ball, null)

            // The window is added from a coroutine because the saved size and alpha must first be
            // read with first(); Dispatchers.Main keeps the WindowManager calls on the UI thread.
            serviceScope.launch {
                try {
                    // Without overlay permission the add would fail, so the service stops itself;
                    // onDestroy then runs the normal cleanup.
                    if (!Settings.canDrawOverlays(this@FloatingBallService)) {
                        Log.w(TAG, "悬浮窗权限未授予，无法创建悬浮球")
                        stopSelf()
                        return@launch
                    }

                    val savedSize = appPreferences.floatingBallSize.first()
                    val alpha = appPreferences.floatingBallAlpha.first()

                    val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, savedSize, resources.displayMetrics).toInt()

                    // TYPE_APPLICATION_OVERLAY is required for app overlays from Android 8.
                    // NOT_FOCUSABLE leaves key input to the app below, and LAYOUT_NO_LIMITS allows
                    // the negative x the minimized tab uses. Example: 48dp at density 3 gives 144
                    // px, centered at (468, 1128) on a 1080x2400 screen.
                    layoutParams = WindowManager.LayoutParams().apply {
                        type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        } else {
                            @Suppress("DEPRECATION")
                            WindowManager.LayoutParams.TYPE_PHONE
                        }
                        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        format = PixelFormat.TRANSLUCENT
                        width = sizePx
                        height = sizePx
                        gravity = Gravity.START or Gravity.TOP
                        x = (screenWidth - sizePx) / 2
                        y = (screenHeight - sizePx) / 2
                    }

                    // The ViewTree owners must be set before addView attaches the view, because
                    // the ComposeView looks them up on attach and fails without a LifecycleOwner.
                    floatingView?.let { view ->
                        view.setViewTreeLifecycleOwner(this@FloatingBallService)
                        view.setViewTreeSavedStateRegistryOwner(this@FloatingBallService)
                    }
                    windowManager.addView(floatingView, layoutParams)
                    floatingView?.alpha = alpha
                    floatingView?.visibility = View.VISIBLE
                    // Order matters: updateTheme colors the background and sets the Compose theme
                    // state, then the content is set, and only then does the touch listener start
                    // changing layoutParams.
                    updateTheme()
                    setupComposeContent()
                    setupTouchListener()
                    // Launched separately so that awaiting readiness does not hold up this block.
                    serviceScope.launch { awaitFloatingBallReady(this@FloatingBallService) }

                    Log.d(TAG, "悬浮球已创建 - 大小: ${savedSize}dp, 透明度: $alpha")
                } catch (e: Exception) {
                    Log.e(TAG, "创建悬浮球失败", e)
                    showToast("悬浮球创建失败：${e.message}")
                    // On failure, the half-added view is removed and the reference cleared, so
                    // later calls that find floatingView null do nothing.
                    try {
                        floatingView?.let { windowManager.removeView(it) }
                    } catch (e: Exception) {
                    }
                    floatingView = null
                }
            }

            closeTargetView?.let { view ->
                try {
                    windowManager.removeView(view)
                } catch (e: Exception) {
                }
                closeTargetView = null
            }

            closeTargetBackdropView?.let { backdrop ->
                try {
                    windowManager.removeView(backdrop)
                } catch (e: Exception) {
                }
                closeTargetBackdropView = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建悬浮球失败", e)
        }
    }

    private fun createCloseTarget() {
        try {
            // Geometry example at density 3: slots are 246 px, the container is 840 px wide and
            // 246+144+90 = 480 px tall, and the slot spacing is 336 px, so the slot centers sit
            // 168 px left and right of the screen center.
            val targetSize = dpToPx(CLOSE_TARGET_SIZE_DP)
            // maxOf always picks the 280dp width, which holds both slots and a two-line hint.
            val containerWidth = maxOf(
                dpToPx(CLOSE_TARGET_CONTAINER_SIZE_DP),
                dpToPx(280f)
            )
            val hintSpace = dpToPx(CLOSE_TARGET_HINT_SPACE_DP)
            // Height of the darkened backdrop strip at the bottom of the screen.
            val editorHeight = dpToPx(180f)
            val containerHeight = targetSize + hintSpace + dpToPx(30f)
            val slotSpacing = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP)
            val bottomMargin = dpToPx(CLOSE_TARGET_BOTTOM_MARGIN_DP)

            // The backdrop starts transparent and GONE; updateCloseTargetVisibility fades it to
            // 0.68 alpha during a drag.
            val backdrop = View(this).apply {
                alpha = 0f
                visibility = View.GONE
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.argb(0, 0, 0, 0), Color.argb(132, 0, 0, 0))
                )
            }

            val backdropParams = WindowManager.LayoutParams().apply {
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                // NOT_TOUCHABLE lets touches pass through both the backdrop and the slot
                // container, so the gesture stays with the ball's own window.
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                format = PixelFormat.TRANSLUCENT
                width = screenWidth
                height = editorHeight
                gravity = Gravity.START or Gravity.TOP
                x = 0
                // y = screenHeight - height anchors the strip to the bottom edge.
                y = screenHeight - height
            }

            val hintView = TextView(this).apply {
                // Empty until a slot highlights; updateCloseTargetAppearance sets the text for the
                // highlighted action.
                text = ""
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                alpha = 0f
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(14f).toFloat()
                    setColor(Color.argb(184, 18, 18, 22))
                }
                setPadding(dpToPx(14f), dpToPx(8f), dpToPx(14f), dpToPx(8f))
                maxLines = 2
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL or Gravity.TOP
                ).apply {
                    topMargin = 0
                }
            }

            // A negative offset puts the close slot left of center and a positive one puts the
            // hide slot right. This matches the isLeft = true and false used for the two actions
            // in the slot-center math.
            val closeDismissView = createDropTargetView(
                iconRes = R.drawable.ic_close_drop_target,
                sizePx = targetSize,
                topMarginPx = hintSpace,
                horizontalOffsetPx = -slotSpacing / 2
            )
            val hideDismissView = createDropTargetView(
                iconRes = R.drawable.ic_hide_drop_target,
                sizePx = targetSize,
                topMarginPx = hintSpace,
                horizontalOffsetPx = slotSpacing / 2
            )

            // The container starts shrunk, transparent, shifted down and GONE; the pop-in in
            // updateCloseTargetVisibility brings it to full size with translationY 0.
            val containerView = FrameLayout(this).apply {
                alpha = 0f
                visibility = View.GONE
                clipChildren = false
                clipToPadding = false
                addView(hintView)
                addView(closeDismissView)
                addView(hideDismissView)
                scaleX = 0.88f
                scaleY = 0.88f
                translationY = dpToPx(26f).toFloat()
            }

            closeTargetLayoutParams = WindowManager.LayoutParams().apply {
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                format = PixelFormat.TRANSLUCENT
                width = containerWidth
                height = containerHeight
                gravity = Gravity.START or Gravity.TOP
                // Centers the container horizontally.
                x = ((screenWidth / 2f) - (containerWidth / 2f)).toInt()
                // The slots sit hintSpace below the container top, so subtracting hintSpace and
                // half a slot puts each slot's center exactly on resolveCloseTargetCenterY; the
                // hint uses the space above.
                y = resolveCloseTargetCenterY(
                    screenHeight = screenHeight,
                    closeTargetSizePx = targetSize,
                    bottomMarginPx = bottomMargin
                ).minus(hintSpace).minus(targetSize / 2f).toInt()
            }

            // The backdrop window is added before the container, so the container is stacked above
            // it.
            closeTargetBackdropView = backdrop
            windowManager.addView(backdrop, backdropParams)
            closeTargetHintView = hintView
            closeDismissTargetView = closeDismissView
            hideDismissTargetView = hideDismissView
            closeTargetView = containerView
            windowManager.addView(containerView, closeTargetLayoutParams)
        } catch (e: Exception) {
            Log.e(TAG, "创建关闭目标失败", e)
        }
    }

    /**
     * Builds one circular slot: a rounded rectangle whose radius is half its size, a fixed fill
     * that updateDropTargetVisual later replaces, and a 26dp white-tinted icon in the center. With
     * CENTER_HORIZONTAL gravity, leftMargin shifts the slot sideways from the container center by
     * horizontalOffsetPx.
     */
    private fun createDropTargetView(
        iconRes: Int,
        sizePx: Int,
        topMarginPx: Int,
        horizontalOffsetPx: Int
    ): FrameLayout {
        val view = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = sizePx / 2f
                setColor(Color.argb(255, 145, 108, 255))
            }
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
                topMargin = topMarginPx
                leftMargin = horizontalOffsetPx
            }
        }
        val icon = ImageView(view.context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(dpToPx(26f), dpToPx(26f), Gravity.CENTER)
        }
        view.addView(icon)
        return view
    }

    /**
     * 设置 Compose 内容
     */
    private fun setupComposeContent() {
        // The Compose states are read inside setContent, so later writes to isDarkTheme,
        // currentBallSize and isBallLoading recompose the ball without calling this again.
        // DisposeOnViewTreeLifecycleDestroyed ties the composition to the service lifecycle set up
        // in onCreate.
        floatingView?.let { view ->
            val composeView = view.findViewById<ComposeView>(R.id.compose_view)
            composeView?.apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val darkTheme by isDarkTheme
                    val ballSize by currentBallSize
                    MaterialTheme(
                        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()
                    ) {
                        FloatingBallContent(
                            isLoading = isBallLoading.value,
                            size = ballSize
                        )
                    }
                }
            }
        }
    }

    /**
     * 设置触摸监听器
     * 处理拖动、点击和长按事件
     */
    private fun setupTouchListener() {
        // All coordinates come from rawX and rawY because the window itself moves during the drag;
        // view-relative coordinates would shift under the finger.
        floatingView?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false on ACTION_DOWN means the view does not claim the gesture, so
                    // it gets no further events; touches that start in the 18dp edge strip are
                    // left to the system.
                    if (shouldDeferToSystemBackGesture(
                            rawTouchX = event.rawX,
                            screenWidth = screenWidth,
                            edgeWidthPx = dpToPx(BACK_GESTURE_EDGE_DP).toFloat(),
                            floatingBallLeftPx = layoutParams?.x,
                            floatingBallWidthPx = layoutParams?.width
                        )
                    ) {
                        cancelLongPressDetection()
                        return@setOnTouchListener false
                    }
                    // A touch stops any running snap or restore animation, so the drag starts from
                    // where the ball is drawn now, and it hides any leftover drop slots.
                    cancelActiveTransition()
                    hideCloseTarget()
                    initialX = layoutParams?.x ?: 0
                    initialY = layoutParams?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isMoving = false

                    // In preview the ball can still be dragged, but no long-press timer starts.
                    if (!FloatingBallVisibilityManager.isInteractionLockedForPreview()) {
                        startLongPressDetection()
                    }
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // A minimized tab cannot be dragged. Its move events are consumed, so the
                    // release counts as a tap, which restores it.
                    if (isMinimized) {
                        return@setOnTouchListener true
                    }

                    val dx = event.rawX - initialTouchX
                    val dy = event.rawY - initialTouchY

                    // Example at density 3: the threshold is 60 px, so a 40 px jitter is still a
                    // tap, while 61 px on either axis starts the drag and cancels the pending long
                    // press.
                    if (abs(dx) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOVEMENT_THRESHOLD_DP, resources.displayMetrics) || abs(dy) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOVEMENT_THRESHOLD_DP, resources.displayMetrics)) {
                        isMoving = true

                        cancelLongPressDetection()
                        updateCloseTargetVisibility(isDragging = true)

                        // x is not clamped, so the ball may be dragged partly off screen;
                        // snapToEdge or minimize brings it back on release.
                        layoutParams?.x = (initialX + dx.toInt())

                        // 限制Y坐标在屏幕范围内
                        val newY = initialY + dy.toInt()
                        val maxY = resolveFloatingBallMaxY(
                            screenHeight = screenHeight,
                            targetHeight = layoutParams?.height ?: dpToPx(currentSizeDp)
                        )
                        // y is clamped to 0..resolveFloatingBallMaxY for the current window
                        // height, with the size in dp as a fallback when params are missing.
                        layoutParams?.y = newY.coerceIn(0, maxY)
                        // Attraction may overwrite x and y with a slot's center before the layout
                        // is pushed, so near a slot the ball jumps onto it instead of following
                        // the finger.
                        applyCloseTargetAttraction()

                        try {
                            windowManager.updateViewLayout(floatingView, layoutParams)
                        } catch (e: Exception) {
                            Log.e(TAG, "拖动位置更新失败", e)
                        }
                        // The highlight is computed after the layout update, from the position
                        // attraction may have changed.
                        updateCloseTargetHighlight()
                    }
                    true
                }

                // ACTION_CANCEL is handled like ACTION_UP, except that a cancelled gesture that
                // never moved does not reach the tap path.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cancelLongPressDetection()

                    // The drop check uses the smaller release radius. If no slot is hit, the ball
                    // either minimizes against the edge or snaps back.
                    if (isMoving) {
                        resolveCurrentDropAction()?.let { action ->
                            performFloatingBallDropAction(action)
                            hideCloseTarget()
                            return@setOnTouchListener true
                        }
                        hideCloseTarget()
                        checkMinimizeOrSnap()
                    } else {
                        // In preview a tap does nothing beyond hiding the drop slots.
                        if (FloatingBallVisibilityManager.isInteractionLockedForPreview()) {
                            hideCloseTarget()
                        } else {
                            hideCloseTarget()
                            if (event.action == MotionEvent.ACTION_UP) {
                                onFloatingBallClick()
                            }
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * 开始长按检测
     */
    private fun startLongPressDetection() {
        // Fires onLongPress after 800 ms unless a move past the threshold or the release removes
        // it first.
        longPressRunnable = Runnable { onLongPress() }
        mainHandler.postDelayed(longPressRunnable!!, LONG_PRESS_THRESHOLD)
    }

    /**
     * 取消长按检测
     */
    private fun cancelLongPressDetection() {
        longPressRunnable?.let { mainHandler.removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * 长按事件处理
     * 触发震动反馈、视觉反馈并开始截图流程
     */
    private fun onLongPress() {
        if (FloatingBallVisibilityManager.isInteractionLockedForPreview()) {
            Log.d(TAG, "长按被忽略：预览模式下仅允许展示和拖动悬浮球")
            return
        }
        if (isProcessing) {
            showToast("正在处理中，请稍候...")
            Log.d(TAG, "长按被忽略：正在处理其他操作")
            return
        }

        // The flag is set before any work, so a second long press or a tap during the screenshot
        // is rejected; the early-exit paths below clear it again.
        isProcessing = true
        Log.d(TAG, "检测到长按事件")

        // 触发震动反馈
        if (isVibrationEnabled) {
            performVibration()
        }

        // 视觉反馈 - 闪烁效果
        blinkFloatingBall()

        // 截图
        captureScreenshotForLongPress()
    }

    /**
     * 长按截图流程
     * 隐藏悬浮球后通过无障碍服务截图，带超时保护
     */
    private fun captureScreenshotForLongPress() {
        // The accessibility instance is read once. If it is null, the busy flag is cleared and the
        // ball is never hidden.
        val accessibilityService = MyAccessibilityService.instance
        if (accessibilityService == null) {
            showToast("无障碍服务未启动，请到设置中启用")
            Log.w(TAG, "无障碍服务未启动，无法截图")
            isProcessing = false
            return
        }

        // The ball is hidden first and the work starts 120 ms later, so the capture does not
        // include the ball.
        hideFloatingBallForScreenshot {
            // After 10 s, if isProcessing is still set, this clears it and shows a toast. The same
            // runnable is passed to the task.
            val timeoutRunnable = Runnable {
                if (isProcessing) {
                    isProcessing = false
                    showToast("截图超时，请重试")
                }
            }
            mainHandler.postDelayed(timeoutRunnable, SCREENSHOT_TIMEOUT_MS)

            // The accessibility screenshot API needs API 30. Below that, the timeout is removed
            // and the ball is shown again with a message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                serviceScope.launch {
                    LongPressScreenshotTask(
                        accessibilityService,
                        this@FloatingBallService,
                        timeoutRunnable
                    ).run()
                }
            } else {
                mainHandler.removeCallbacks(timeoutRunnable)
                mainHandler.post {
                    showFloatingBall()
                    isProcessing = false
                    showToast("截图功能需要 Android 11 (API 30) 及以上版本")
                }
            }
        }
    }

    /**
     * 执行震动反馈
     * 适配不同版本的Android
     */
    private fun performVibration() {
        // Picks the API by level: a predefined tick from Android 10, a 50 ms one-shot from Android
        // 8, and the legacy millisecond vibrate below that. It does nothing when the device has no
        // vibrator.
        vibrator?.let { vibe ->
            if (vibe.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0 及以上使用 VibrationEffect
                    @Suppress("DEPRECATION")
                    val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                    } else {
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                    vibe.vibrate(effect)
                } else {
                    // Android 8.0 以下使用 vibrate 方法
                    @Suppress("DEPRECATION")
                    vibe.vibrate(50)
                }
            }
        }
    }

    /**
     * Shorter and weaker pulse, 24 ms at amplitude 80 on the 1..255 scale, used when the ball
     * leaves a slot during a drag.
     */
    private fun performSoftVibration() {
        vibrator?.let { vibe ->
            if (vibe.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    @Suppress("DEPRECATION")
                    vibe.vibrate(VibrationEffect.createOneShot(24, 80))
                } else {
                    @Suppress("DEPRECATION")
                    vibe.vibrate(20)
                }
            }
        }
    }

    /**
     * 闪烁悬浮球视觉效果
     * 用于长按反馈
     */
    private fun blinkFloatingBall() {
        // Animates only the view's alpha, down to 0.3 and back to 1.0 over 200 ms in total; the
        // window params are not touched.
        try {
            floatingView?.let { view ->
                // 淡出淡入效果
                view.animate()
                    .alpha(0.3f)
                    .setDuration(100)
                    .withEndAction {
                        view.animate()
                            .alpha(1.0f)
                            .setDuration(100)
                            .start()
                    }
                    .start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "闪烁悬浮球失败", e)
        }
    }

    /**
     * 捕获微信消息并记录到日志
     */
    private fun captureAndLogWeChatMessages() {
        try {
            val service = MyAccessibilityService.instance
            if (service == null) {
                Log.w(TAG, "无障碍服务未启用")
                showToast(getString(R.string.toast_accessibility_disabled))
                return
            }


            hideFloatingBall()

            serviceScope.launch {
                try {
                    val result = withContext(Dispatchers.IO) {
                        WeChatCaptureResult(service).run()
                    }
                    
                    val messages = result.messages
                    if (messages.isEmpty()) {
                        Log.i(TAG, "未捕获到聊天消息")
                        showToast("未捕获到聊天消息")
                        showFloatingBall()
                        return@launch
                    }

                    val logBuilder = StringBuilder()
                    logBuilder.append("\n========== 微信消息（结构化） ==========")
                    logBuilder.append("\n").append("对方=").append(result.otherName ?: "")
                    messages.forEachIndexed { index, message ->
                        logBuilder.append("\n")
                            .append("[").append(index).append("] ")
                            .append("sender=").append(message.sender).append(", ")
                            .append("type=").append(message.type).append(", ")
                            .append("role=").append(message.role).append(", ")
                            .append("quote=").append(message.quote ?: "").append(", ")
                            .append("content=").append(message.content)
                    }
                    logBuilder.append("\n========== 结束（共 ${messages.size} 条） ==========")

                    Log.i(TAG, logBuilder.toString())
                    showToast("已打印到 Logcat：${messages.size} 条")
                    showFloatingBall()
                } catch (e: Exception) {
                    Log.e(TAG, "打印微信消息失败", e)
                    showToast("打印失败：${e.message}")
                    showFloatingBall()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "捕获微信消息失败", e)
            showToast("捕获失败：${e.message}")
            showFloatingBall()
        }
    }

    /**
     * Posting to the main handler lets coroutines and other threads call this; the toast uses the
     * service context.
     */
    internal fun showToast(message: String) {
        mainHandler.post {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 检查是否需要最小化或吸边
     */
    private fun checkMinimizeOrSnap() {
        // In preview the ball never minimizes on release; it only snaps.
        if (FloatingBallVisibilityManager.isInteractionLockedForPreview()) {
            snapToEdge()
            return
        }
        layoutParams?.let { params ->
            val minimizeThreshold = dpToPx(minimizeThresholdDp).toFloat()

            // shouldMinimizeFloatingBallFromRelease decides whether the released position counts
            // as pushed into an edge, using the 20dp threshold. The side then comes from the
            // ball's center: width 144 at x = -50 on a 1080 px screen has center 22, which is
            // below 540, so the tab goes left.
            if (shouldMinimizeFloatingBallFromRelease(
                    leftX = params.x.toFloat(),
                    widthPx = params.width,
                    screenWidth = screenWidth,
                    minimizeThresholdPx = minimizeThreshold
                )
            ) {
                val centerX = params.x + params.width / 2f
                if (centerX < screenWidth / 2f) {
                    minimize(isLeft = true)
                } else {
                    minimize(isLeft = false)
                }
            } else {
                snapToEdge()
            }
        }
    }

    /**
     * 最小化球体到边缘
     * @param isLeft 最小化到左侧还是右侧
     */
    private fun minimize(isLeft: Boolean, persistRuntimeState: Boolean = true) {
        // Cancelling runs before the isMinimized check, so even a redundant call stops the current
        // animation.
        cancelActiveTransition()
        if (isMinimized) return
        isMinimized = true
        minimizedOnLeft = isLeft
        // Pass false to change the look without recording the state in preferences.
        if (persistRuntimeState) {
            persistRuntimeMinimizedState(minimized = true, onLeft = isLeft)
        }
        applyMinimizedAppearance(animated = true)
    }

    /**
     * Turns the ball into the edge tab on the side in minimizedOnLeft, which callers set
     * beforehand. Without animation it jumps to the end geometry. With animation it swells to a
     * bulge larger than both sizes, then shrinks into the tab while sliding to the edge, keeping
     * its vertical center. It changes layoutParams, the background and alpha but not isMinimized.
     */
    internal fun applyMinimizedAppearance(animated: Boolean) {
        val view = floatingView ?: return
        val backgroundView = view.findViewById<View>(R.id.floatingBallBackground)
        val minimizedIcon = view.findViewById<ImageView>(R.id.minimizedIcon)
        isBallLoading.value = false
        minimizedIcon.visibility = View.VISIBLE
        // The arrow icon is turned 180° on the left side and shifted by
        // resolveMinimizedIconShiftDp for that side.
        minimizedIcon.rotation = if (minimizedOnLeft) 180f else 0f
        minimizedIcon.alpha = 1f
        minimizedIcon.translationX = dpToPx(
            resolveMinimizedIconShiftDp(minimizedOnLeft)
        ).toFloat()

        layoutParams?.let { params ->
            val startX = params.x
            val startY = params.y
            val startWidth = params.width
            val startHeight = params.height
            val startCenterX = startX + startWidth / 2f
            val startCenterY = startY + startHeight / 2f
            // Example at density 3 with a 30x35 dp tab: 90x105 px. The 10dp bleed is 30 px, so
            // endX is -30 on the left, or 1080-90+30 = 1020 on the right of a 1080 px screen; 30
            // px hang past the edge either way.
            val targetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minimizedWidthDp, resources.displayMetrics).toInt()
            val targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minimizedHeightDp, resources.displayMetrics).toInt()
            val handleInset = dpToPx(MINIMIZED_EDGE_BLEED_DP)
            val safeInsetPadding = dpToPx(TRANSITION_OVERSHOOT_DP)
            // The end radius is 0.36 of the shorter side (90 px gives 32.4). The start radius is
            // 0.78 of half the start height but never below the end radius (a 144 px ball gives
            // 56.16).
            val endCornerRadius = minOf(targetWidth, targetHeight) * 0.36f
            val startCornerRadius = (startHeight / 2f * 0.78f).coerceAtLeast(endCornerRadius)
            // Bulge size for the first phase: the larger of start and target plus the 8dp padding,
            // for example max(144, 90) + 24 = 168 px wide.
            val visualWidth = maxOf(startWidth, targetWidth) + safeInsetPadding
            val visualHeight = maxOf(startHeight, targetHeight) + safeInsetPadding
            val endFillColor = resolveMinimizedFillColor(minimizedAlpha)
            val endX = if (minimizedOnLeft) -handleInset else screenWidth - targetWidth + handleInset
            val endCenterX = endX + targetWidth / 2f

            if (!animated) {
                params.x = endX
                // y keeps the vertical center: a 144 px ball at y = 1000 has center 1072, so a 105
                // px tab is placed at y = 1019.
                params.y = (startCenterY - targetHeight / 2f).toInt()
                params.width = targetWidth
                params.height = targetHeight
                updateBallBackgroundShape(
                    backgroundView = backgroundView,
                    width = targetWidth,
                    height = targetHeight,
                    cornerRadius = endCornerRadius,
                    fillColor = endFillColor,
                    strokeColor = Color.TRANSPARENT
                )
                backgroundView.layoutParams.width = targetWidth
                backgroundView.layoutParams.height = targetHeight
                backgroundView.requestLayout()
                view.alpha = minimizedAlpha
                try {
                    windowManager.updateViewLayout(view, params)
                } catch (e: Exception) {
                    Log.e(TAG, "更新最小化状态失败", e)
                }
                return
            }

            // Width and height reach the bulge during the first 58% of the overshoot progress and
            // settle during the rest. The radius goes from a full circle through startCornerRadius
            // to the tab radius, and alpha goes from currentBallAlpha to minimizedAlpha. The fill
            // is the minimized color from the first frame, with no stroke.
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = SNAP_ANIMATION_DURATION
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { animator ->
                    val progress = animator.animatedFraction
                    val liquidProgress = liquidOvershootProgress(progress)
                    val currentWidth = twoPhaseLerpInt(
                        startWidth,
                        visualWidth,
                        targetWidth,
                        liquidProgress
                    )
                    val currentHeight = twoPhaseLerpInt(
                        startHeight,
                        visualHeight,
                        targetHeight,
                        liquidProgress
                    )
                    val currentCornerRadius = twoPhaseLerpFloat(
                        startHeight / 2f,
                        startCornerRadius,
                        endCornerRadius,
                        liquidProgress
                    )
                    val currentCenterX = lerpFloat(startCenterX, endCenterX, liquidProgress)
                    val currentCenterY = lerpFloat(startCenterY, startCenterY, liquidProgress)

                    // Position is derived each frame from the animated center and size, so the
                    // shape grows and shrinks around its moving center.
                    params.x = (currentCenterX - currentWidth / 2f).toInt()
                    params.y = (currentCenterY - currentHeight / 2f).toInt()
                    params.width = currentWidth
                    params.height = currentHeight

                    backgroundView.layoutParams.width = currentWidth
                    backgroundView.layoutParams.height = currentHeight
                    updateBallBackgroundShape(
                        backgroundView = backgroundView,
                        width = currentWidth,
                        height = currentHeight,
                        cornerRadius = currentCornerRadius,
                        fillColor = endFillColor,
                        strokeColor = Color.TRANSPARENT
                    )
                    view.alpha = lerpFloat(currentBallAlpha, minimizedAlpha, liquidProgress)

                    try {
                        backgroundView.requestLayout()
                        windowManager.updateViewLayout(view, params)
                    } catch (e: Exception) {
                        Log.e(TAG, "最小化动画失败", e)
                    }
                }
            }
            // Stored so a new touch or transition can cancel it. The end block clears the field,
            // and it also runs on cancel because Animator.cancel dispatches onAnimationEnd.
            activeTransitionAnimator = animator
            animator.doOnEndOnly {
                activeTransitionAnimator = null
            }
            animator.start()
        }
    }

    /**
     * 恢复球体到原始状态
     */
    private fun restore(clearRuntimeState: Boolean = true) {
        // Cancelling comes first, then the early return when the ball is not minimized.
        cancelActiveTransition()
        if (!isMinimized) return
        isMinimized = false
        // clearRuntimeState is false when the change comes from preferences, so the persisted flag
        // is not written back.
        if (clearRuntimeState) {
            persistRuntimeMinimizedState(minimized = false, onLeft = minimizedOnLeft)
        }

        val targetSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            currentSizeDp,
            resources.displayMetrics
        ).toInt()
        val view = floatingView ?: run {
            isProcessing = false
            return
        }
        val backgroundView = view.findViewById<View>(R.id.floatingBallBackground)
        val minimizedIcon = view.findViewById<ImageView>(R.id.minimizedIcon)
        val targetColors = resolveFloatingBallThemeColors()
        val startFillColor = resolveMinimizedFillColor(minimizedAlpha)

        minimizedIcon.visibility = View.VISIBLE
        minimizedIcon.alpha = 1f
        minimizedIcon.rotation = if (minimizedOnLeft) 180f else 0f
        val iconStartShift = dpToPx(
            resolveMinimizedIconShiftDp(minimizedOnLeft)
        ).toFloat()
        minimizedIcon.translationX = iconStartShift
        isBallLoading.value = false
        // Runs after isMinimized is cleared, so it does set the view alpha; the animator overrides
        // it from the first frame.
        updateFloatingBallAlpha(currentBallAlpha)

        layoutParams?.let { params ->
            val startX = params.x
            val startY = params.y
            val startWidth = params.width
            val startHeight = params.height
            // The tab is treated as a circle of its larger side (90x105 gives 105 px), and the
            // restored ball grows from that diameter.
            val startDiameter = maxOf(startWidth, startHeight)
            val startCenterX = startX + startWidth / 2f
            val startCenterY = startY + startHeight / 2f
            // The side is taken from the tab's x: a left tab sits at zero or negative x, and any
            // other x goes right. Example: x = -30 gives 0; x = 1020 gives 1080 - 144 = 936.
            val endX = if (startX <= 0) 0 else screenWidth - targetSize
            val endCenterX = endX + targetSize / 2f
            // The center is rounded through the integer y the ball will finally have, so the last
            // frame lands on a whole pixel: center 1071.5 with a 144 px ball gives 999 + 72 =
            // 1071.
            val endCenterY = (startCenterY - targetSize / 2f).toInt() + targetSize / 2f

            // Time runs linearly and each quantity gets its own curve. Diameter follows a bounce
            // curve and x a travel curve, both through the unclamped lerps so they may pass the
            // target and come back. y, the colors, alpha and the arrow icon follow easeOutCubic.
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = RESTORE_ANIMATION_DURATION
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    val progress = animator.animatedFraction
                    val easedProgress = easeOutCubic(progress)
                    val diameterProgress = iosRestoreBounceProgress(progress)
                    val horizontalProgress = iosRestoreTravelProgress(progress)
                    val currentSize = lerpIntUnclamped(
                        startDiameter,
                        targetSize,
                        diameterProgress
                    )
                    val currentCenterX = lerpFloatUnclamped(
                        startCenterX,
                        endCenterX,
                        horizontalProgress
                    )
                    val currentCenterY = lerpFloat(
                        startCenterY,
                        endCenterY,
                        easedProgress
                    )
                    val currentFillColor = blendArgbColor(
                        startFillColor,
                        targetColors.fillColor,
                        easedProgress
                    )
                    val currentStrokeColor = blendArgbColor(
                        Color.TRANSPARENT,
                        targetColors.strokeColor,
                        easedProgress
                    )

                    backgroundView.layoutParams.width = currentSize
                    params.width = currentSize
                    backgroundView.layoutParams.height = currentSize
                    params.height = currentSize
                    val radius = currentSize / 2f
                    params.x = (currentCenterX - radius).toInt()
                    params.y = (currentCenterY - radius).toInt()
                    updateBallBackgroundShape(
                        backgroundView = backgroundView,
                        width = currentSize,
                        height = currentSize,
                        cornerRadius = radius,
                        fillColor = currentFillColor,
                        strokeColor = currentStrokeColor
                    )
                    view.alpha = lerpFloat(minimizedAlpha, currentBallAlpha, easedProgress)
                    // The icon fades faster than the ball appears: at eased progress 0.5 it is at
                    // 1 - 0.675 = 0.325, and it is gone once eased progress passes about 0.74.
                    minimizedIcon.alpha = (1f - easedProgress * 1.35f).coerceIn(0f, 1f)
                    minimizedIcon.translationX = lerpFloatUnclamped(
                        iconStartShift,
                        0f,
                        easedProgress
                    )
                    try {
                        backgroundView.requestLayout()
                        windowManager.updateViewLayout(view, params)
                    } catch (e: Exception) {
                        Log.e(TAG, "恢复动画失败", e)
                    }
                }
            }
            // The end block, which also runs on cancel, restores the floating_ball_bg resource,
            // reapplies the theme colors through updateTheme, sets the full alpha and hides the
            // arrow icon.
            animator.doOnEndOnly {
                activeTransitionAnimator = null
                backgroundView.setBackgroundResource(R.drawable.floating_ball_bg)
                updateTheme()
                view.alpha = currentBallAlpha
                minimizedIcon.visibility = View.GONE
                minimizedIcon.alpha = 0f
                minimizedIcon.translationX = 0f
            }
            activeTransitionAnimator = animator
            animator.start()
        }
        // Cleared when the animation starts, not when it ends, so a tap during the restore
        // animation is accepted.
        isProcessing = false
    }

    /**
     * 吸边动画 - 让球体吸附到屏幕左侧或右侧
     */
    internal fun snapToEdge() {
        // Only the full ball is snapped; a minimized tab stays where it is.
        if (isMinimized) {
            return
        }
        cancelActiveTransition()

        floatingView?.let { view ->
            layoutParams?.let { params ->
                val startX = params.x
                val startY = params.y
                val startWidth = params.width
                val startHeight = params.height
                // The target is always the full ball size, so a shape caught mid-transition
                // returns to a circle.
                val targetSize = dpToPx(currentSizeDp)
                val startCenterX = startX + startWidth / 2f
                val startCenterY = startY + startHeight / 2f
                val backgroundView = view.findViewById<View>(R.id.floatingBallBackground)
                val minimizedIcon = view.findViewById<ImageView>(R.id.minimizedIcon)
                val targetColors = resolveFloatingBallThemeColors()
                // Starts from 0.34 of the shorter side, a tab-like corner, and grows to a full
                // circle at targetSize / 2.
                val startCornerRadius = minOf(startWidth, startHeight) * 0.34f
                val endCornerRadius = targetSize / 2f
                // Compares the center with its distance to the right edge: on a 1080 px screen a
                // center at 539 goes left, while 540 and 541 go right.
                val startOnLeft = startCenterX < screenWidth - startCenterX
                val endX = if (startOnLeft) 0 else screenWidth - targetSize
                val endCenterX = endX + targetSize / 2f
                // Keeps the current top but clamps it using the full-size height, so a ball
                // dragged low ends fully on screen.
                val endY = startY.coerceIn(0, resolveFloatingBallMaxY(screenHeight, targetSize))
                val endCenterY = endY + targetSize / 2f

                val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = SNAP_ANIMATION_DURATION
                    interpolator = AccelerateDecelerateInterpolator()

                    addUpdateListener { animator ->
                        val progress = animator.animatedFraction
                        val liquidProgress = liquidOvershootProgress(progress)
                        val currentWidth = lerpInt(
                            startWidth,
                            targetSize,
                            liquidProgress
                        )
                        val currentHeight = lerpInt(
                            startHeight,
                            targetSize,
                            liquidProgress
                        )
                        val currentCenterX = lerpFloat(
                            startCenterX,
                            endCenterX,
                            liquidProgress
                        )
                        val currentCenterY = lerpFloat(
                            startCenterY,
                            endCenterY,
                            liquidProgress
                        )

                        params.width = currentWidth
                        params.height = currentHeight
                        params.x = (currentCenterX - currentWidth / 2f).toInt()
                        params.y = (currentCenterY - currentHeight / 2f).toInt()

                        backgroundView.layoutParams.width = currentWidth
                        backgroundView.layoutParams.height = currentHeight
                        updateBallBackgroundShape(
                            backgroundView = backgroundView,
                            width = currentWidth,
                            height = currentHeight,
                            cornerRadius = lerpFloat(
                                startCornerRadius,
                                endCornerRadius,
                                liquidProgress
                            ),
                            fillColor = targetColors.fillColor,
                            strokeColor = targetColors.strokeColor
                        )

                        // The start value is the view's current alpha each frame, so alpha closes
                        // in on currentBallAlpha and reaches it exactly once liquidProgress hits
                        // 1, because lerpFloat clamps the fraction.
                        view.alpha = lerpFloat(
                            view.alpha,
                            currentBallAlpha,
                            liquidProgress
                        )
                        // Fades out and slides back any arrow icon left from the minimized look;
                        // when the icon is already GONE this has no visible effect.
                        minimizedIcon.alpha = 1f - liquidProgress
                        minimizedIcon.translationX =
                            dpToPx(
                                resolveMinimizedIconShiftDp(startOnLeft)
                            ) * (1f - liquidProgress)

                        try {
                            backgroundView.requestLayout()
                            windowManager.updateViewLayout(view, params)
                        } catch (e: Exception) {
                            Log.e(TAG, "更新位置失败", e)
                        }
                    }
                }
                activeTransitionAnimator = animator
                animator.doOnEndOnly {
                    activeTransitionAnimator = null
                    minimizedIcon.visibility = View.GONE
                    minimizedIcon.alpha = 0f
                    minimizedIcon.translationX = 0f
                    backgroundView.setBackgroundResource(R.drawable.floating_ball_bg)
                    updateTheme()
                    view.alpha = currentBallAlpha
                }
                animator.start()
            }
        }
    }

    /**
     * Applies the preferred mode and the persisted runtime flag without animation. When the tab
     * should show, its side is the persisted one if runtimeMinimized is set, otherwise the side
     * the ball sits on now. When the tab should not show and the ball is minimized, it is restored
     * with animation without rewriting preferences. Nothing happens until floatingView exists.
     */
    internal fun applyEffectiveDisplayMode() {
        floatingView ?: return
        if (shouldShowFloatingBallAsMinimized(
                preferredDisplayMode = preferredDisplayMode,
                runtimeMinimized = runtimeMinimized
            )
        ) {
            val targetSide = if (runtimeMinimized) runtimeMinimizedOnLeft else determineMinimizeSide()
            if (!isMinimized) {
                isMinimized = true
                minimizedOnLeft = targetSide
            } else {
                minimizedOnLeft = targetSide
            }
            applyMinimizedAppearance(animated = false)
        } else if (isMinimized) {
            restore(clearRuntimeState = false)
        }
    }

    /**
     * Left when the center is at or left of the screen middle; with <=, a center of exactly 540 on
     * a 1080 px screen is left. Without layoutParams it keeps the last side.
     */
    private fun determineMinimizeSide(): Boolean {
        val params = layoutParams ?: return minimizedOnLeft
        val centerX = params.x + params.width / 2f
        return centerX <= screenWidth / 2f
    }

    /**
     * cancel() also fires the animator's end listener, so the cancelled transition's end block
     * runs before the field is cleared here.
     */
    private fun cancelActiveTransition() {
        activeTransitionAnimator?.cancel()
        activeTransitionAnimator = null
    }

    /**
     * Reuses the view's GradientDrawable when there is one and creates a new one otherwise. The
     * radius is capped at half the shorter side; 80x60 px allows at most 30. A transparent stroke
     * color removes the stroke, and any other color draws a 2dp stroke.
     */
    private fun updateBallBackgroundShape(
        backgroundView: View,
        width: Int,
        height: Int,
        cornerRadius: Float,
        fillColor: Int,
        strokeColor: Int
    ) {
        val drawable = (backgroundView.background as? GradientDrawable) ?: GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = cornerRadius.coerceAtMost(minOf(width, height) / 2f)
        drawable.setColor(fillColor)
        if (strokeColor == Color.TRANSPARENT) {
            drawable.setStroke(0, Color.TRANSPARENT)
        } else {
            drawable.setStroke(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt(),
                strokeColor
            )
        }
        backgroundView.background = drawable
    }

    // 前 58% 进度走向过冲值，剩余 42% 回落到终点
    private fun twoPhaseLerpInt(start: Int, overshoot: Int, end: Int, fraction: Float): Int {
        // Example: fraction 0.29 is halfway from start to overshoot, and 0.79 is halfway from
        // overshoot to end; lerpInt clamps each half's fraction to 0..1.
        return if (fraction < 0.58f) {
            lerpInt(start, overshoot, fraction / 0.58f)
        } else {
            val progress = (fraction - 0.58f) / 0.42f
            lerpInt(overshoot, end, progress)
        }
    }

    /**
     * Same 58/42 split as the Int version, used for corner radii.
     */
    private fun twoPhaseLerpFloat(start: Float, overshoot: Float, end: Float, fraction: Float): Float {
        return if (fraction < 0.58f) {
            lerpFloat(start, overshoot, fraction / 0.58f)
        } else {
            val progress = (fraction - 0.58f) / 0.42f
            lerpFloat(overshoot, end, progress)
        }
    }

    /**
     * The fraction is clamped to 0..1 and the result truncated toward zero: lerpInt(10, 20, 0.55)
     * gives 15.
     */
    private fun lerpInt(start: Int, end: Int, fraction: Float): Int {
        return (start + ((end - start) * fraction.coerceIn(0f, 1f))).toInt()
    }

    /**
     * Clamped like lerpInt, so easing curves that overshoot are flattened at the end value; the
     * unclamped variants keep the overshoot.
     */
    private fun lerpFloat(start: Float, end: Float, fraction: Float): Float {
        return start + ((end - start) * fraction.coerceIn(0f, 1f))
    }

    /**
     * Truncates: at density 2.75, 18dp is 49.5, which becomes 49 px.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Only onAnimationEnd is overridden, but Animator.cancel() calls onAnimationEnd after
     * onAnimationCancel, so the block runs both on normal end and on cancellation.
     */
    private fun ValueAnimator.doOnEndOnly(block: () -> Unit) {
        addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                block()
            }
        })
    }

    /**
     * 悬浮球点击事件处理
     * 最小化时恢复球体，否则截图并生成回复
     */
    private fun onFloatingBallClick() {
        if (FloatingBallVisibilityManager.isInteractionLockedForPreview()) {
            Log.d(TAG, "点击被忽略：预览模式下仅允许展示和拖动悬浮球")
            return
        }
        if (isProcessing) {
            showToast("正在处理中，请稍候...")
            Log.d(TAG, "点击被忽略：正在处理其他操作")
            return
        }

        if (isVibrationEnabled) {
            performVibration()
        }

        // Set before branching. Restore clears it, and on the screenshot path the early exits, the
        // timeout and showFloatingBall clear it.
        isProcessing = true

        // A tap on the tab only restores the full ball; no screenshot is taken.
        if (isMinimized) {
            restore()
            return
        }

        Log.d(TAG, "悬浮球被点击，开始生成回复")
        captureScreenshotAndGenerateReply()
    }

    /**
     * 将Bitmap转换为Base64字符串
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // JPEG 压缩质量平衡：文件大小 vs 清晰度
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * 截图并生成回复
     * 使用无障碍服务截取屏幕并生成回复
     */
    private fun captureScreenshotAndGenerateReply() {
        // Same hide-then-capture sequence as the long-press path, but it runs ScreenshotReplyTask,
        // and its timeout also stops the loading state and shows the ball again.
        val accessibilityService = MyAccessibilityService.instance

        if (accessibilityService == null) {
            showToast("无障碍服务未启动，请到设置中启用")
            Log.w(TAG, "无障碍服务未启动，无法截图")
            isProcessing = false
            return
        }

        hideFloatingBallForScreenshot {
            val timeoutRunnable = Runnable {
                if (isProcessing) {
                    isProcessing = false
                    stopLoadingAnimation()
                    showFloatingBall()
                    showToast("截图超时，请重试")
                }
            }
            // Armed after the 120 ms hide delay, so the 10 s count starts when the task is
            // launched.
            mainHandler.postDelayed(timeoutRunnable, SCREENSHOT_TIMEOUT_MS)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                serviceScope.launch {
                    ScreenshotReplyTask(
                        accessibilityService,
                        this@FloatingBallService,
                        timeoutRunnable,
                    ).run()
                }
            } else {
                mainHandler.removeCallbacks(timeoutRunnable)
                mainHandler.post {
                    showFloatingBall()
                    isProcessing = false
                    showToast("截图功能需要 Android 11 (API 30) 及以上版本，当前版本不支持")
                }
            }
        }
    }
    /**
     * 判断文字是否是时间标签
     */
    private fun isTimeLine(text: String): Boolean {
        val patterns = listOf(
            // 今天 14:30，昨天 09:23
            Regex("^(昨天|今天|前天|星期[一二三四五六日天]|周[一二三四五六日天])?\\s*(上午|中午|下午|早上|晚上)?\\s*\\d{1,2}:\\d{2}$"),
            // 03月29日 14:30
            Regex("^\\d{1,2}月\\d{1,2}日\\s*\\d{1,2}:\\d{2}$")
        )
        return patterns.any { it.containsMatchIn(text.trim()) }
    }

    /**
     * 隐藏悬浮球
     */
    private fun hideFloatingBall() {
        // Only sets the visibility to GONE. The window stays attached and layoutParams keep their
        // values, so showFloatingBall can bring the ball back in place.
        stopLoadingAnimation()
        hideCloseTarget()
        floatingView?.visibility = View.GONE
    }

    private fun closeFloatingBallByUser() {
        performFloatingBallDropAction(FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN)
    }

    /**
     * Waits 120 ms after hiding before calling back. It posts on the view when there is one,
     * otherwise on mainHandler, so onHidden runs on the main thread either way.
     */
    private fun hideFloatingBallForScreenshot(onHidden: () -> Unit) {
        hideFloatingBall()
        floatingView?.let { view ->
            view.postDelayed({ onHidden() }, 120L)
        } ?: mainHandler.postDelayed({ onHidden() }, 120L)
    }

    /**
     * 显示悬浮球
     * 恢复隐藏的悬浮球显示
     */
    internal fun showFloatingBall() {
        // Returns without any change while shouldAllowFloatingBallShow rejects the current dismiss
        // state, so a dismissed ball stays GONE. Every show that gets past this check ends by
        // clearing isProcessing.
        if (!shouldAllowFloatingBallShow(
                isStoppingByUser = isStoppingByUser,
                dismissMode = dismissMode
            )
        ) {
            return
        }
        stopLoadingAnimation()
        // A ball returning from a drop is first moved to the default position, which uses up the
        // one-shot flag.
        applyDefaultFloatingBallPositionIfNeeded()
        // The ball appears as a tab if the preference or runtime flag asks for it, or if it was
        // already minimized; otherwise it plays the entrance animation.
        if (
            shouldShowFloatingBallAsMinimized(
                preferredDisplayMode = preferredDisplayMode,
                runtimeMinimized = runtimeMinimized
            ) || isMinimized
        ) {
            if (!isMinimized) {
                isMinimized = true
                minimizedOnLeft = if (runtimeMinimized) runtimeMinimizedOnLeft else determineMinimizeSide()
            } else if (runtimeMinimized) {
                minimizedOnLeft = runtimeMinimizedOnLeft
            }
            floatingView?.visibility = View.VISIBLE
            applyMinimizedAppearance(animated = false)
        } else {
            animateFloatingBallEntrance()
        }

        // 重置处理状态
        isProcessing = false
    }

    /**
     * The fields change at once, so code that runs before the preference write finishes already
     * sees the new state; the write itself runs in serviceScope.
     */
    private fun persistRuntimeMinimizedState(minimized: Boolean, onLeft: Boolean) {
        runtimeMinimized = minimized
        runtimeMinimizedOnLeft = onLeft
        serviceScope.launch {
            appPreferences.setFloatingBallRuntimeMinimized(
                minimized = minimized,
                onLeft = onLeft
            )
        }
    }

    /**
     * Slides the full ball in from resolveFloatingBallEntranceStartX toward its edge position,
     * overshooting 18dp toward the screen center before settling. At the same time it scales from
     * 0.82 to 1 and fades from 0 to currentBallAlpha.
     */
    private fun animateFloatingBallEntrance() {
        val view = floatingView ?: return
        val params = layoutParams ?: run {
            view.visibility = View.VISIBLE
            return
        }

        cancelActiveTransition()
        view.animate().cancel()

        val backgroundView = view.findViewById<View>(R.id.floatingBallBackground)
        val minimizedIcon = view.findViewById<ImageView>(R.id.minimizedIcon)
        val targetColors = resolveFloatingBallThemeColors()
        val ballSizePx = dpToPx(currentSizeDp)
        // The final x comes from resolveFloatingBallEdgeTargetX for the current x; y is kept as it
        // is.
        val targetX = resolveFloatingBallEdgeTargetX(
            currentX = params.x,
            screenWidth = screenWidth,
            targetSize = ballSizePx
        )
        val targetY = params.y
        val appearOnLeft = targetX <= screenWidth / 2
        val edgeInset = dpToPx(BACK_GESTURE_EDGE_DP)
        val startX = resolveFloatingBallEntranceStartX(
            screenWidth = screenWidth,
            targetSize = ballSizePx,
            fromLeft = appearOnLeft
        )
        // Example at density 3 with a left target x of 0: the ball travels to 54 and back to 0.
        val endX = if (appearOnLeft) targetX + edgeInset else targetX - edgeInset

        // The start geometry is pushed before the animator runs, so the first drawn frame is
        // already at the start position with alpha 0.
        params.x = startX
        params.y = targetY
        params.width = ballSizePx
        params.height = ballSizePx
        backgroundView.layoutParams.width = ballSizePx
        backgroundView.layoutParams.height = ballSizePx
        updateBallBackgroundShape(
            backgroundView = backgroundView,
            width = ballSizePx,
            height = ballSizePx,
            cornerRadius = ballSizePx / 2f,
            fillColor = targetColors.fillColor,
            strokeColor = targetColors.strokeColor
        )
        minimizedIcon.visibility = View.GONE
        minimizedIcon.alpha = 0f
        minimizedIcon.translationX = 0f
        view.alpha = 0f
        view.scaleX = 0.82f
        view.scaleY = 0.82f
        view.visibility = View.VISIBLE
        try {
            backgroundView.requestLayout()
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            // If the view is not attached, the animation is skipped and the ball is shown at full
            // alpha where it is.
            Log.e(TAG, "显示前初始化悬浮球位置失败", e)
            view.visibility = View.VISIBLE
            view.alpha = currentBallAlpha
            return
        }

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SHOW_ANIMATION_DURATION
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedFraction
                val easedProgress = easeOutCubic(progress)
                val bounceProgress = iosEntranceBounceProgress(progress)
                // x uses the 58/42 two-phase split on the bounce curve; scale and alpha use
                // easeOutCubic.
                params.x = twoPhaseLerpInt(
                    startX,
                    endX,
                    targetX,
                    bounceProgress
                )
                params.y = targetY
                params.width = ballSizePx
                params.height = ballSizePx
                backgroundView.layoutParams.width = ballSizePx
                backgroundView.layoutParams.height = ballSizePx
                updateBallBackgroundShape(
                    backgroundView = backgroundView,
                    width = ballSizePx,
                    height = ballSizePx,
                    cornerRadius = ballSizePx / 2f,
                    fillColor = targetColors.fillColor,
                    strokeColor = targetColors.strokeColor
                )

                val ballScale = lerpFloat(0.82f, 1f, easedProgress)
                view.scaleX = ballScale
                view.scaleY = ballScale
                view.alpha = lerpFloat(0f, currentBallAlpha, easedProgress)
                try {
                    backgroundView.requestLayout()
                    windowManager.updateViewLayout(view, params)
                } catch (e: Exception) {
                    Log.e(TAG, "显示悬浮球进场动画失败", e)
                }
            }
        }
        activeTransitionAnimator = animator
        // The end block pins the exact final geometry, scale and alpha, also when the animation is
        // cancelled midway, so a cancelled entrance never leaves a shrunken or transparent ball.
        animator.doOnEndOnly {
            activeTransitionAnimator = null
            params.x = targetX
            params.y = targetY
            params.width = ballSizePx
            params.height = ballSizePx
            backgroundView.layoutParams.width = ballSizePx
            backgroundView.layoutParams.height = ballSizePx
            updateBallBackgroundShape(
                backgroundView = backgroundView,
                width = ballSizePx,
                height = ballSizePx,
                cornerRadius = ballSizePx / 2f,
                fillColor = targetColors.fillColor,
                strokeColor = targetColors.strokeColor
            )
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = currentBallAlpha
            try {
                backgroundView.requestLayout()
                windowManager.updateViewLayout(view, params)
            } catch (e: Exception) {
                Log.e(TAG, "显示悬浮球进场动画收尾失败", e)
            }
        }
        animator.start()
    }

    /**
     * Shows the slot container and backdrop while dragging unless
     * shouldShowFloatingBallCloseTarget says no, for example under a preview lock; otherwise it
     * hides them. The pop-in runs only when a view is not yet VISIBLE, so calling this on every
     * move does not restart it.
     */
    private fun updateCloseTargetVisibility(isDragging: Boolean) {
        val backdrop = closeTargetBackdropView
        if (!shouldShowFloatingBallCloseTarget(
                isDragging = isDragging,
                isPreviewLocked = FloatingBallVisibilityManager.isInteractionLockedForPreview()
            )
        ) {
            hideCloseTarget()
            return
        }
        closeTargetView?.let { target ->
            if (target.visibility != View.VISIBLE) {
                target.visibility = View.VISIBLE
                target.animate().cancel()
                target.alpha = 0f
                target.scaleX = 0.78f
                target.scaleY = 0.78f
                target.translationY = 0f
                target.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationY(0f)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }
            if (backdrop != null && backdrop.visibility != View.VISIBLE) {
                backdrop.visibility = View.VISIBLE
                backdrop.animate().cancel()
                backdrop.alpha = 0f
                backdrop.animate()
                    .alpha(0.68f)
                    .setDuration(260)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }
        }
    }

    /**
     * Resets the hint and both slots to their idle look at once, then fades the container and
     * backdrop out over 180 ms and sets them GONE at the end, so the next drag sees non-visible
     * views and replays the pop-in.
     */
    private fun hideCloseTarget() {
        val target = closeTargetView ?: return
        val hint = closeTargetHintView
        hint?.apply {
            alpha = 0f
            translationY = 8f
            scaleX = 0.96f
            scaleY = 0.96f
        }
        val targetSize = dpToPx(CLOSE_TARGET_SIZE_DP)
        updateDropTargetVisual(
            targetView = closeDismissTargetView,
            sizePx = targetSize,
            activationProgress = 0f,
            highlighted = false
        )
        updateDropTargetVisual(
            targetView = hideDismissTargetView,
            sizePx = targetSize,
            activationProgress = 0f,
            highlighted = false
        )
        target.animate().cancel()
        target.animate()
            .alpha(0f)
            .scaleX(0.88f)
            .scaleY(0.88f)
            .translationY(0f)
            .setDuration(180)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                target.visibility = View.GONE
            }
            .start()
        closeTargetBackdropView?.apply {
            animate().cancel()
            animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    visibility = View.GONE
                }
                .start()
        }
        isCloseTargetHighlighted = false
        isCloseTargetAttracting = false
    }

    /**
     * Finds the slot under the ball with the 118dp attraction radius, computes each slot's
     * activation progress separately, vibrates when the slot changes, then repaints the overlay.
     */
    private fun updateCloseTargetHighlight() {
        val params = layoutParams ?: return
        val containerCenterY = resolveCloseTargetCenterY(
            screenHeight = screenHeight,
            closeTargetSizePx = dpToPx(CLOSE_TARGET_SIZE_DP),
            bottomMarginPx = dpToPx(CLOSE_TARGET_BOTTOM_MARGIN_DP)
        )
        val slotSpacing = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP).toFloat()
        val closeCenterX = resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = true)
        val hideCenterX = resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = false)
        val ballCenterX = params.x + params.width / 2f
        val ballCenterY = params.y + params.height / 2f
        val action = resolveFloatingBallDropAction(
            centerX = ballCenterX,
            centerY = ballCenterY,
            closeTargetCenterX = closeCenterX,
            hideTargetCenterX = hideCenterX,
            targetCenterY = containerCenterY,
            attractionRadiusPx = dpToPx(CLOSE_TARGET_ATTRACTION_RADIUS_DP).toFloat()
        )
        val closeActivationProgress = resolveCloseTargetActivationProgress(
            centerX = ballCenterX,
            centerY = ballCenterY,
            targetCenterX = closeCenterX,
            targetCenterY = containerCenterY,
            attractionRadiusPx = dpToPx(CLOSE_TARGET_ATTRACTION_RADIUS_DP).toFloat()
        )
        val hideActivationProgress = resolveCloseTargetActivationProgress(
            centerX = ballCenterX,
            centerY = ballCenterY,
            targetCenterX = hideCenterX,
            targetCenterY = containerCenterY,
            attractionRadiusPx = dpToPx(CLOSE_TARGET_ATTRACTION_RADIUS_DP).toFloat()
        )
        val isHighlighted = action != null
        // Vibrates only on a change: a full tick when entering or switching slots, and the soft
        // pulse when leaving them.
        if (action != highlightedDropAction) {
            if (isVibrationEnabled) {
                if (action != null) {
                    performVibration()
                } else {
                    performSoftVibration()
                }
            }
        }
        isCloseTargetAttracting = isHighlighted
        highlightedDropAction = action
        updateCloseTargetAppearance(closeActivationProgress, hideActivationProgress, action)
    }

    /**
     * Only adjusts params; the caller pushes them with updateViewLayout. When
     * resolveFloatingBallDropAction reports a slot, the ball is centered on that slot's center.
     */
    private fun applyCloseTargetAttraction() {
        val params = layoutParams ?: return
        val ballWidth = params.width
        val ballHeight = params.height
        val centerX = params.x.toFloat() + ballWidth / 2f
        val centerY = params.y.toFloat() + ballHeight / 2f
        val targetCenterY = resolveCloseTargetCenterY(
            screenHeight = screenHeight,
            closeTargetSizePx = dpToPx(CLOSE_TARGET_SIZE_DP),
            bottomMarginPx = dpToPx(CLOSE_TARGET_BOTTOM_MARGIN_DP)
        )
        val closeSlotX = resolveCloseTargetSlotCenterX(
            screenWidth = screenWidth,
            slotSpacingPx = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP).toFloat(),
            isLeft = true
        )
        val hideSlotX = resolveCloseTargetSlotCenterX(
            screenWidth = screenWidth,
            slotSpacingPx = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP).toFloat(),
            isLeft = false
        )
        val activationRadiusPx = dpToPx(CLOSE_TARGET_ATTRACTION_RADIUS_DP).toFloat()
        val dropAction = resolveFloatingBallDropAction(
            centerX = centerX,
            centerY = centerY,
            closeTargetCenterX = closeSlotX,
            hideTargetCenterX = hideSlotX,
            targetCenterY = targetCenterY,
            attractionRadiusPx = activationRadiusPx
        )
        if (dropAction == null) {
            return
        }
        val resolvedTargetCenterX = when (dropAction) {
            FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN -> closeSlotX
            FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP -> hideSlotX
        }
        params.x = (resolvedTargetCenterX - ballWidth / 2f).toInt()
        params.y = (targetCenterY - ballHeight / 2f).toInt()
    }

    /**
     * Each slot's fill and scale follow its own progress, while the hint's fade, lift and scale
     * follow the larger of the two. Example: progress 0.5 gives the hint alpha 0.5, translationY 4
     * and scale 0.98. The backdrop jumps to 0.9 while a slot is highlighted and to 0.68 otherwise,
     * cancelling its fade.
     */
    private fun updateCloseTargetAppearance(
        closeActivationProgress: Float,
        hideActivationProgress: Float,
        highlightedAction: FloatingBallDropAction?
    ) {
        val hint = closeTargetHintView
        val targetSize = dpToPx(CLOSE_TARGET_SIZE_DP)
        val mergedProgress = maxOf(closeActivationProgress, hideActivationProgress)

        updateDropTargetVisual(
            targetView = closeDismissTargetView,
            sizePx = targetSize,
            activationProgress = closeActivationProgress,
            highlighted = highlightedAction == FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN
        )
        updateDropTargetVisual(
            targetView = hideDismissTargetView,
            sizePx = targetSize,
            activationProgress = hideActivationProgress,
            highlighted = highlightedAction == FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP
        )

        closeTargetBackdropView?.apply {
            animate().cancel()
            alpha = if (highlightedAction == null) 0.68f else 0.9f
        }
        hint?.apply {
            val hintText = when (highlightedAction) {
                FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN -> "松手关闭悬浮球，打开超会聊后再出现"
                FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP -> "松手隐藏悬浮球，下次进入当前应用时再出现"
                null -> ""
            }
            text = hintText
            alpha = if (highlightedAction != null) lerpFloat(0f, 1f, mergedProgress) else 0f
            translationY = if (highlightedAction != null) lerpFloat(8f, 0f, mergedProgress) else 8f
            scaleX = if (highlightedAction != null) lerpFloat(0.96f, 1f, mergedProgress) else 0.96f
            scaleY = if (highlightedAction != null) lerpFloat(0.96f, 1f, mergedProgress) else 0.96f
        }
        isCloseTargetHighlighted = highlightedAction != null
    }

    /**
     * Shrinks the ball into the chosen slot over 210 ms, then sets it GONE; the window stays
     * attached. The slot comes from highlightedDropAction, which performFloatingBallDropAction
     * sets just before, with CLOSE_UNTIL_APP_OPEN as the fallback.
     */
    private fun animateCloseIntoTargetAndStop() {
        val view = floatingView ?: run {
            return
        }
        val params = layoutParams ?: run {
            view.visibility = View.GONE
            return
        }

        cancelActiveTransition()

        val backgroundView = view.findViewById<View>(R.id.floatingBallBackground)
        val minimizedIcon = view.findViewById<ImageView>(R.id.minimizedIcon)
        val startCenterX = params.x + params.width / 2f
        val startCenterY = params.y + params.height / 2f
        val containerCenterY = resolveCloseTargetCenterY(
            screenHeight = screenHeight,
            closeTargetSizePx = dpToPx(CLOSE_TARGET_SIZE_DP),
            bottomMarginPx = dpToPx(CLOSE_TARGET_BOTTOM_MARGIN_DP)
        )
        val slotSpacing = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP).toFloat()
        val action = highlightedDropAction ?: FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN
        val targetCenterX = when (action) {
            FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN ->
                resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = true)
            FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP ->
                resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = false)
        }
        val targetCenterY = containerCenterY
        val startDiameter = maxOf(params.width, params.height)
        // The end diameter is 42% of the start but at least 18dp: 144 px gives 60 px at density 3,
        // where the floor is 54 px.
        val endDiameter = (startDiameter * 0.42f).toInt().coerceAtLeast(dpToPx(18f))

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 210
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedFraction
                val easedProgress = easeOutCubic(progress)
                // The size curve reads progress scaled by 0.84, so at the last frame it uses
                // liquidOvershootProgress(0.84), not 1. The fill meanwhile lightens toward white
                // by up to 20%.
                val currentDiameter = lerpIntUnclamped(
                    startDiameter,
                    endDiameter,
                    liquidOvershootProgress((progress * 0.84f).coerceAtMost(1f))
                )
                val currentCenterX = lerpFloat(startCenterX, targetCenterX, easedProgress)
                val currentCenterY = lerpFloat(startCenterY, targetCenterY, easedProgress)
                val currentCornerRadius = currentDiameter / 2f

                params.width = currentDiameter
                params.height = currentDiameter
                params.x = (currentCenterX - currentCornerRadius).toInt()
                params.y = (currentCenterY - currentCornerRadius).toInt()
                backgroundView.layoutParams.width = currentDiameter
                backgroundView.layoutParams.height = currentDiameter
                updateBallBackgroundShape(
                    backgroundView = backgroundView,
                    width = currentDiameter,
                    height = currentDiameter,
                    cornerRadius = currentCornerRadius,
                    fillColor = blendArgbColor(
                        resolveFloatingBallThemeColors().fillColor,
                        Color.WHITE,
                        progress * 0.2f
                    ),
                    strokeColor = Color.TRANSPARENT
                )
                // Alpha falls linearly to 0 and the view scales down to 0.72.
                view.alpha = lerpFloat(currentBallAlpha, 0f, progress)
                view.scaleX = lerpFloat(1f, 0.72f, progress)
                view.scaleY = lerpFloat(1f, 0.72f, progress)
                minimizedIcon.alpha = 0f
                try {
                    backgroundView.requestLayout()
                    windowManager.updateViewLayout(view, params)
                } catch (e: Exception) {
                    Log.e(TAG, "关闭吸入动画失败", e)
                }
            }
        }
        // Whether it ends or is cancelled, the ball is left GONE until showFloatingBall passes the
        // dismiss check.
        animator.doOnEndOnly {
            activeTransitionAnimator = null
            view.visibility = View.GONE
        }
        activeTransitionAnimator = animator
        animator.start()
    }

    /**
     * Same slot math as the highlight but with the 86dp release radius, so a release must be
     * closer to a slot than the 118dp used for highlighting and pulling.
     */
    private fun resolveCurrentDropAction(): FloatingBallDropAction? {
        val params = layoutParams ?: return null
        val containerCenterY = resolveCloseTargetCenterY(
            screenHeight = screenHeight,
            closeTargetSizePx = dpToPx(CLOSE_TARGET_SIZE_DP),
            bottomMarginPx = dpToPx(CLOSE_TARGET_BOTTOM_MARGIN_DP)
        )
        val slotSpacing = dpToPx(CLOSE_TARGET_SLOT_SPACING_DP).toFloat()
        return resolveFloatingBallDropAction(
            centerX = params.x + params.width / 2f,
            centerY = params.y + params.height / 2f,
            closeTargetCenterX = resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = true),
            hideTargetCenterX = resolveCloseTargetSlotCenterX(screenWidth, slotSpacing, isLeft = false),
            targetCenterY = containerCenterY,
            attractionRadiusPx = dpToPx(CLOSE_TARGET_DROP_RADIUS_DP).toFloat()
        )
    }

    /**
     * Maps the action to a dismiss mode, resets the left-allowed-app flag, marks the default
     * position for the next show and plays the shrink animation. showFloatingBall stays blocked
     * until maybeClearFloatingBallDismissMode moves dismissMode to a state
     * shouldAllowFloatingBallShow accepts.
     */
    private fun performFloatingBallDropAction(action: FloatingBallDropAction) {
        dismissMode = when (action) {
            FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN ->
                FloatingBallDismissMode.UNTIL_APP_OPEN
            FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP ->
                FloatingBallDismissMode.UNTIL_NEXT_ALLOWED_APP
        }
        hasLeftAllowedAppSinceDismiss = false
        shouldRestoreDefaultPositionOnNextShow = true
        // Stored so that animateCloseIntoTargetAndStop flies into this slot.
        highlightedDropAction = action
        stopLoadingAnimation()
        hideCloseTarget()
        animateCloseIntoTargetAndStop()
    }

    /**
     * Passes the service's own package name so the helper can tell when this app is in front. Both
     * returned values replace the old ones on every call.
     */
    private fun maybeClearFloatingBallDismissMode(currentForegroundPackage: String?) {
        val (nextMode, nextHasLeftAllowedApp) = resolveFloatingBallDismissModeAfterForegroundChange(
            currentMode = dismissMode,
            currentForegroundPackage = currentForegroundPackage,
            appPackage = "com.drateto.chat",
            isAllowedPackage = FloatingBallVisibilityManager.isPackageAllowed(currentForegroundPackage),
            hasLeftAllowedAppSinceDismiss = hasLeftAllowedAppSinceDismiss
        )
        dismissMode = nextMode
        hasLeftAllowedAppSinceDismiss = nextHasLeftAllowedApp
    }

    /**
     * Runs once per drop. The flag is cleared after the params are moved to
     * resolveDefaultFloatingBallPosition at full size, even if updateViewLayout then fails.
     */
    private fun applyDefaultFloatingBallPositionIfNeeded() {
        if (!shouldRestoreDefaultPositionOnNextShow) {
            return
        }
        val params = layoutParams ?: return
        val ballSizePx = dpToPx(currentSizeDp)
        val (defaultX, defaultY) = resolveDefaultFloatingBallPosition(
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            targetSize = ballSizePx
        )
        params.x = defaultX
        params.y = defaultY
        params.width = ballSizePx
        params.height = ballSizePx
        shouldRestoreDefaultPositionOnNextShow = false
        floatingView?.let { view ->
            try {
                windowManager.updateViewLayout(view, params)
            } catch (e: Exception) {
                Log.e(TAG, "恢复默认悬浮球位置失败", e)
            }
        }
    }

    /**
     * Builds a new drawable on each call, blending between two fixed fills by the clamped
     * progress, and scales the slot toward 1.18 when it is highlighted or 1.08 when it is only
     * nearby. Example: progress 0.5 on the highlighted slot gives scale 1.09.
     */
    private fun updateDropTargetVisual(
        targetView: FrameLayout?,
        sizePx: Int,
        activationProgress: Float,
        highlighted: Boolean
    ) {
        val target = targetView ?: return
        val progress = activationProgress.coerceIn(0f, 1f)
        val fillColor = blendArgbColor(
            Color.argb(255, 145, 108, 255),
            Color.argb(255, 176, 132, 255),
            progress
        )
        target.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = sizePx / 2f
            setColor(fillColor)
        }
        val scale = lerpFloat(1f, if (highlighted) 1.18f else 1.08f, progress)
        target.scaleX = scale
        target.scaleY = scale
    }

    /**
     * 开始加载动画
     */
    private fun startLoadingAnimation() {
        isBallLoading.value = true
    }

    /**
     * 停止加载动画
     * 恢复悬浮球到正常状态
     */
    internal fun stopLoadingAnimation() {
        // Only flips the Compose state; FloatingBallContent decides how loading is drawn.
        isBallLoading.value = false
    }

    /**
     * 初始化回复生成器
     * 创建模型API客户端和回复生成器实例
     */
    private fun initReplyGenerator() {
        val apiClient = ModelApiClient()
        replyGenerator = ReplyGenerator(apiClient, appPreferences)
    }

    /**
     * 移除悬浮球
     * 从窗口管理器中移除悬浮球视图
     */
    private fun removeFloatingBall() {
        // The ball's removal has its own try, so a failure there still lets the close-target
        // windows be removed, and the ball reference is cleared either way.
        try {
            floatingView?.let {
                try {
                    windowManager.removeView(it)
                } catch (e: Exception) {
                    Log.e(TAG, "移除悬浯球失败", e)
                }
                floatingView = null
            }
            closeTargetView?.let {
                windowManager.removeView(it)
                closeTargetView = null
            }
            closeDismissTargetView = null
            hideDismissTargetView = null
            closeTargetBackdropView?.let {
                windowManager.removeView(it)
                closeTargetBackdropView = null
            }
            closeTargetHintView = null
            Log.d(TAG, "悬浯球已移除")
        } catch (e: Exception) {
            Log.e(TAG, "移除悬浯球失败", e)
        }
    }

    /**
     * No clamping, for the bounce curves that run outside 0..1: lerpFloatUnclamped(0, 100, 1.1)
     * gives 110.
     */
    private fun lerpFloatUnclamped(start: Float, end: Float, fraction: Float): Float {
        return start + ((end - start) * fraction)
    }

    /**
     * Truncates toward zero: lerpIntUnclamped(144, 90, 1.1) is 84.6, which becomes 84, briefly
     * smaller than the target.
     */
    private fun lerpIntUnclamped(start: Int, end: Int, fraction: Float): Int {
        return (start + ((end - start) * fraction)).toInt()
    }

    /**
     * 获取服务绑定
     * 不需要绑定，返回null
     * @param intent 启动意图
     * @return null
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * State that blocks showing after a drop; NONE allows showing. shouldAllowFloatingBallShow
     * reads it, and resolveFloatingBallDismissModeAfterForegroundChange moves it on.
     */
    enum class FloatingBallDismissMode {
        NONE,
        UNTIL_APP_OPEN,
        UNTIL_NEXT_ALLOWED_APP
    }

    /**
     * The two drop slots. performFloatingBallDropAction maps CLOSE_UNTIL_APP_OPEN to
     * UNTIL_APP_OPEN and HIDE_UNTIL_NEXT_ALLOWED_APP to UNTIL_NEXT_ALLOWED_APP.
     */
    enum class FloatingBallDropAction {
        CLOSE_UNTIL_APP_OPEN,
        HIDE_UNTIL_NEXT_ALLOWED_APP
    }

    /**
     * Resolved ARGB ints for the ball's fill and its 2dp stroke.
     */
    private data class FloatingBallThemeColors(
        val fillColor: Int,
        val strokeColor: Int
    )

}
