package com.drateto.chat

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeHistoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)
    private val day = 24L * 60 * 60 * 1000

    private fun record(id: Long, ageDays: Int) = HomeHistoryRecordPayload(
        id, "", System.currentTimeMillis() - ageDays * day, "", "", false, null, emptyList(), 0, 0
    )

    /** Opens the home tab with these records and the given cleanup setting; returns the ids kept. */
    private fun openHomeWith(mode: String, option: String): Set<Long> {
        runBlocking {
            StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(false)
            prefs.setChatCleanupMode(mode); prefs.setChatCleanupOption(option)
            prefs.setHomeHistoryJson(HomeHistoryStore.toJson(listOf(record(1, 1), record(2, 5), record(3, 40))))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        return HomeHistoryStore.parseRecords(runBlocking { prefs.homeHistoryJson.first() }).map { it.id }.toSet()
    }

    @Test fun autoCleanRemovesOnlyRecordsPastTheChosenAge() {
        assertEquals(setOf(1L), openHomeWith("FIXED", "3天"))
        assertEquals(setOf(1L, 2L, 3L), openHomeWith("FIXED", "从不"))
        assertEquals(setOf(1L, 2L, 3L), openHomeWith("OFF", "一天"))
    }
}
