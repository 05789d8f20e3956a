/*
 * Probes MemoryService.checkGatingConditions on each side of its thresholds; gate stores a
 * contact's last memory update, its reply count and a chat of chosen length, then calls it.
 */
package com.drateto.chat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class MemoryGatingTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)
    private val db = DatabaseHelper.getInstance(context)
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Alternates the two speaker prefixes and appends one narrator line, so lines(59) holds 60
     * lines in all.
     */
    private fun lines(n: Int) = (1..n).joinToString("\n") { if (it % 2 == 0) "我：好" else "对方：嗯" } + "\n旁白"

    /**
     * The contact id is "g-" plus the name, so gate("Bo", …) updates the row saved as g-Bo.
     */
    private fun gate(name: String, lineCount: Int, replies: Int, minutesSinceUpdate: Long): Boolean = runBlocking {
        db.updateContactMemoryLastUpdatedTime("g-$name", iso.format(Date(System.currentTimeMillis() - minutesSinceUpdate * 60_000)))
        prefs.setReplyCount(name, replies)
        MemoryService.checkGatingConditions(context, name, lines(lineCount), prefs)
    }

    @Test fun gatingBoundaries() {
        assertEquals(true, runBlocking { MemoryService.checkGatingConditions(context, "never-seen", "", prefs) })
        db.saveContact(DbContact(contactId = "g-Bo", name = "Bo", createdAt = "x", updatedAt = "x"))
        // From 59 lines, 5 replies and 7 h 59 min, raising any one input a step (60 lines, 6
        // replies or 8 h 01 min) turns the result true.
        assertEquals(false, gate("Bo", 59, 5, 8 * 60 - 1))
        assertEquals(true, gate("Bo", 60, 5, 8 * 60 - 1))
        assertEquals(true, gate("Bo", 59, 6, 8 * 60 - 1))
        assertEquals(true, gate("Bo", 59, 5, 8 * 60 + 1))
    }
}
