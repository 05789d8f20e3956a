package com.drateto.chat

import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class FloatingBallTest {
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

    /** The windows the app has added, read from the platform's window list. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun settle(until: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    @Test fun ballShowsOverAllowedAppsOnly() {
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            prefs.setFloatingBallEnabled(true)
            prefs.setAllowedPackages(setOf("com.tencent.mm"))
        }
        val service = Robolectric.buildService(FloatingBallService::class.java).create()
        var ball: View? = null
        settle { ball = windows().firstOrNull { it.findViewById<View>(R.id.floatingBallBackground) != null }; ball != null }

        FloatingBallVisibilityManager.updateForegroundApp("com.tencent.mm")
        settle { ball!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, ball!!.visibility)

        FloatingBallVisibilityManager.setReplyPanelVisible(true)
        settle { ball!!.visibility == View.GONE }
        assertEquals(View.GONE, ball!!.visibility)
        FloatingBallVisibilityManager.setReplyPanelVisible(false)
        settle { ball!!.visibility == View.VISIBLE }

        FloatingBallVisibilityManager.updateForegroundApp("com.android.settings")
        settle { ball!!.visibility == View.GONE }
        assertEquals(View.GONE, ball!!.visibility)
        service.destroy()
    }

    @Test fun tileTogglesTheSetting() {
        runBlocking { prefs.setFloatingBallEnabled(true) }
        val tile = Robolectric.setupService(FloatingBallTileService::class.java)
        tile.onStartListening()
        settle { tile.qsTile?.state == android.service.quicksettings.Tile.STATE_ACTIVE }
        tile.onClick()
        settle { !runBlocking { prefs.floatingBallEnabled.first() } }
        assertEquals(false, runBlocking { prefs.floatingBallEnabled.first() })
    }
}
