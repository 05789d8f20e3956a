/*
 * Checks how apiBaseUrl is derived from the URL mode and the custom URL. Mode 0 always gives the
 * built-in default, and mode 1 gives the custom URL. An empty custom URL falls back to the default
 * even in mode 1.
 */
package com.drateto.chat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppPreferencesTest {
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

    @Test fun baseUrlFollowsTheModeSetting() = runBlocking {
        // The custom URL is set first, so the mode-0 check proves it is ignored there and not
        // merely absent.
        prefs.setCustomApiBaseUrl("http://127.0.0.1:9")
        prefs.setApiBaseUrlMode(0)
        assertEquals(AppPreferences.DEFAULT_ONLINE_API_BASE_URL, prefs.apiBaseUrl.first())
        prefs.setApiBaseUrlMode(1)
        assertEquals("http://127.0.0.1:9", prefs.apiBaseUrl.first())
        // Mode is still 1 at this point, so this checks the empty-string fallback rather than the
        // mode.
        prefs.setCustomApiBaseUrl("")
        assertEquals(AppPreferences.DEFAULT_ONLINE_API_BASE_URL, prefs.apiBaseUrl.first())
    }
}
