/*
 * Checks and requests the two system permissions the app relies on: an enabled
 * MyAccessibilityService and permission to draw over other apps. It also starts
 * FloatingBallService once overlay drawing is allowed. Both open methods show a long toast and
 * launch a Settings screen with extras that ask the settings app to scroll to or highlight this
 * app's entry. If that launch throws, each retries with a plainer intent and only logs a second
 * failure. The service start is guarded by the overlay check and a running-services scan, so
 * repeated calls do not start it twice.
 */
package com.drateto.chat

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

/**
 * 工具类，用于检查和引导用户开启所需的权限
 */
object Utils {

    /**
     * 检查无障碍服务是否已开启
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // Matching ComponentName objects instead of raw strings lets a short entry like "pkg/.Svc"
        // match the full class name, since unflattenFromString expands the leading dot.
        val expectedComponentName = ComponentName(context, MyAccessibilityService::class.java)

        // The setting is a colon-separated list of flattened component names; a null value, as
        // when no service was ever enabled, returns false.
        val enabledServicesSetting = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServicesSetting)

        while (colonSplitter.hasNext()) {
            val componentNameString = colonSplitter.next()
            // unflattenFromString gives null for an entry without a slash, so a malformed entry is
            // skipped instead of throwing.
            val enabledService = ComponentName.unflattenFromString(componentNameString)
            if (enabledService != null && enabledService == expectedComponentName) {
                return true
            }
        }
        return false
    }

    /**
     * 打开无障碍服务设置页面，并尝试自动高亮目标服务
     */
    fun openAccessibilitySettings(context: Context) {
        val serviceComponent = ComponentName(context, MyAccessibilityService::class.java)
        val serviceName = serviceComponent.flattenToString()

        Toast.makeText(
            context,
            "请在列表中找到【超会聊】并开启无障碍服务",
            Toast.LENGTH_LONG
        ).show()

        // The service name goes under several extra keys and inside a nested Bundle; a settings
        // app that reads none of them still opens the plain accessibility list.
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
            putExtra(":settings:fragment_args_key", serviceName)
            val args = Bundle().apply {
                putString(":settings:fragment_args_key", serviceName)
            }
            putExtra(":settings:show_fragment_args", args)
            putExtra(":settings:show_fragment_key", serviceName)
            putExtra("extra_preference_key", serviceName)
            putExtra("search_query", "超会聊")
            putExtra(":settings:search_query", "超会聊")
        }

        // A non-Activity context such as a service or the application needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // 降级到普通无障碍设置页
            try {
                // The retry carries no extras, only the action and the new-task flag when needed.
                val fallback = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            } catch (ex: Exception) {
                Log.e("Utils", "无法打开无障碍设置", ex)
            }
        }
    }

    /**
     * 打开悬浮窗权限设置页面，并尝试自动高亮目标应用（超会聊）
     */
    fun openOverlaySettings(context: Context) {
        val packageName = context.packageName
        Toast.makeText(
            context,
            "请在列表中找到【超会聊】并开启悬浮窗权限",
            Toast.LENGTH_LONG
        ).show()

        // If no activity handles this package URI form, startActivity throws and the catch retries
        // with the action alone.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        ).apply {
            // 高亮目标应用
            putExtra(":settings:fragment_args_key", packageName)
            val args = Bundle().apply {
                putString(":settings:fragment_args_key", packageName)
            }
            putExtra(":settings:show_fragment_args", args)
            putExtra(":settings:show_fragment_key", packageName)
            putExtra("extra_preference_key", packageName)
            putExtra("search_query", "超会聊")
            putExtra(":settings:search_query", "超会聊")
        }

        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // 降级到不带包名的悬浮窗权限页
            try {
                // The retry drops the package URI and the show_fragment_key and
                // extra_preference_key extras but keeps the rest of the highlight extras.
                val fallback = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    putExtra(":settings:fragment_args_key", packageName)
                    val args = Bundle().apply {
                        putString(":settings:fragment_args_key", packageName)
                    }
                    putExtra(":settings:show_fragment_args", args)
                    putExtra("search_query", "超会聊")
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            } catch (ex: Exception) {
                Log.e("Utils", "无法打开悬浮窗设置", ex)
            }
        }
    }

    /**
     * 启动悬浮球服务（如已有权限且未运行）。
     */
    fun startFloatingBallServiceIfPermitted(context: Context) {
        // This is checked before anything else, so the service is never started while drawing over
        // other apps is denied.
        if (!Settings.canDrawOverlays(context)) {
            Log.w("Utils", "悬浮窗权限未授予，无法启动悬浮球服务")
            return
        }
        if (isServiceRunning(context, FloatingBallService::class.java)) {
            Log.d("Utils", "悬浮球服务已经在运行")
            return
        }
        try {
            context.startService(Intent(context, FloatingBallService::class.java))
            Log.d("Utils", "悬浮球服务已启动")
        } catch (e: Exception) {
            Log.e("Utils", "启动悬浮球服务失败", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE removes the result limit so the service cannot be missed by truncation;
        // matching compares class names only.
        return manager.getRunningServices(Int.MAX_VALUE).any { serviceClass.name == it.service.className }
    }
}
