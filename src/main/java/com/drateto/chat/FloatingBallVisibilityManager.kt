/*
 * Singleton that holds the flags deciding whether the floating ball is shown, and reports the
 * result through a callback. Each setter changes one flag. Only when that flag actually changes
 * does it recompute shouldShow and post the result to the main looper. Foreground updates
 * recompute the whitelist match and clear the preview once another package comes to the front.
 */
package com.drateto.chat

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Floating ball visibility rules:
 * 1. Global feature toggle is enabled
 * 2. Reply panel is not visible
 * 3. Foreground app is in the allowed whitelist, always-show is enabled, or the preview is visible
 */
object FloatingBallVisibilityManager {
    private const val TAG = "FloatingBallVisibility"

    private var isGlobalEnabled = true
    private var currentForegroundPackage: String? = null
    private var isReplyPanelVisible = false
    private var isFloatingBallPreviewVisible = false
    private var isAlwaysShowEnabled = false
    /**
     * Starts with a single package; updateAllowedPackages replaces the whole set rather than
     * adding to it.
     */
    private var allowedPackages: Set<String> = setOf("com.tencent.mm")
    private var isWhitelistedAppForeground = false

    /**
     * Receives the computed visibility on the main thread after every notify, even when the value
     * equals the one sent last time.
     */
    var onVisibilityChanged: ((Boolean) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun updateAllowedPackages(packages: Set<String>) {
        allowedPackages = packages
        Log.d(TAG, "Updated allowed packages: $packages")
        // Re-checks the current foreground package against the new set, so the ball reacts without
        // waiting for an app switch; a missing service instance gives null, which never counts as
        // allowed.
        updateForegroundApp(MyAccessibilityService.instance?.currentForegroundPackage)
    }

    fun isPackageAllowed(packageName: String?): Boolean {
        return packageName != null && allowedPackages.contains(packageName)
    }

    fun isWhitelistedAppForeground(): Boolean = isWhitelistedAppForeground
    fun getCurrentForegroundPackage(): String? = currentForegroundPackage
    fun isReplyPanelVisible(): Boolean = isReplyPanelVisible
    fun isFloatingBallPreviewVisible(): Boolean = isFloatingBallPreviewVisible
    fun isAlwaysShowEnabled(): Boolean = isAlwaysShowEnabled
    fun isGlobalEnabled(): Boolean = isGlobalEnabled

    /**
     * Example: global on, panel hidden, non-whitelisted app in front, always-show off and preview
     * on gives true; showing the reply panel makes it false whatever else is set.
     */
    val shouldShow: Boolean
        get() = isGlobalEnabled &&
            !isReplyPanelVisible &&
            (isWhitelistedAppForeground || isAlwaysShowEnabled || isFloatingBallPreviewVisible)

    fun isInteractionLockedForPreview(): Boolean {
        return isReplyPanelVisible || isFloatingBallPreviewVisible
    }

    fun updateForegroundApp(packageName: String?) {
        currentForegroundPackage = packageName
        val wasWhitelistedForeground = isWhitelistedAppForeground
        isWhitelistedAppForeground = isPackageAllowed(packageName)
        // The preview lasts only while this app's own package stays in front; any other package,
        // including null, clears it.
        if (isFloatingBallPreviewVisible && packageName != "com.drateto.chat") {
            isFloatingBallPreviewVisible = false
            Log.d(TAG, "Floating ball preview cleared because foreground left app: $packageName")
        }
        // Notifies when the whitelist match flips, and also on every update naming a package other
        // than this app's, so repeated reports from the same other app still post a callback.
        if (wasWhitelistedForeground != isWhitelistedAppForeground || packageName != "com.drateto.chat") {
            Log.d(TAG, "Foreground app changed: $packageName, allowed=$isWhitelistedAppForeground")
            notifyVisibilityChanged()
        }
    }

    fun setReplyPanelVisible(visible: Boolean) {
        if (isReplyPanelVisible != visible) {
            isReplyPanelVisible = visible
            Log.d(TAG, "Reply panel visibility changed: $visible")
            notifyVisibilityChanged()
        }
    }

    fun setFloatingBallPreviewVisible(visible: Boolean) {
        if (isFloatingBallPreviewVisible != visible) {
            isFloatingBallPreviewVisible = visible
            Log.d(TAG, "Floating ball preview visibility changed: $visible")
            notifyVisibilityChanged()
        }
    }

    fun setAlwaysShowEnabled(enabled: Boolean) {
        if (isAlwaysShowEnabled != enabled) {
            isAlwaysShowEnabled = enabled
            Log.d(TAG, "Always show enabled changed: $enabled")
            notifyVisibilityChanged()
        }
    }

    fun setGlobalEnabled(enabled: Boolean) {
        if (isGlobalEnabled != enabled) {
            isGlobalEnabled = enabled
            Log.d(TAG, "Global enabled state changed: $enabled")
            notifyVisibilityChanged()
        }
    }

    private fun notifyVisibilityChanged() {
        // The value is captured now, so the posted callback delivers the state at call time even
        // if flags change before it runs.
        val shouldShow = shouldShow
        Log.d(TAG, "Notifying visibility change: shouldShow=$shouldShow")
        mainHandler.post {
            onVisibilityChanged?.invoke(shouldShow)
        }
    }

    fun requestVisibilityRefresh() {
        Log.d(TAG, "Visibility refresh requested")
        notifyVisibilityChanged()
    }

    fun getStateDebugString(): String {
        return "FloatingBallVisibility[global=$isGlobalEnabled, foreground=$isWhitelistedAppForeground, " +
            "alwaysShow=$isAlwaysShowEnabled, replyPanel=$isReplyPanelVisible, preview=$isFloatingBallPreviewVisible, shouldShow=$shouldShow]"
    }
}
