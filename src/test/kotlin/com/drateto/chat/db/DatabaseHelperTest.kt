/*
 * Runs DatabaseHelper's contact storage under Robolectric. Each test first stores one contact with
 * a memory, a summary and a hook through mergeContactData, then reads them back or changes them.
 * One test checks that viewed items stay not-new when a second helper runs the initial tagging
 * again. Another checks how executeMemoryMerge combines a profile JSON, a memory list and a
 * summary with what is already stored.
 */
package com.drateto.chat.db

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatabaseHelperTest {
    private val db = DatabaseHelper(ApplicationProvider.getApplicationContext())
    private val now = "2026-12-16T10:00:00Z"

    /**
     * The fourth argument, an empty list, stores nothing, so each read below sees exactly one
     * memory, one summary and one hook.
     */
    private fun storeAnna() = db.mergeContactData(
        DbContact(contactId = "c1", name = "Anna", city = "Berlin", createdAt = now, updatedAt = now),
        listOf(DbContactMemory("m1", "c1", "Likes hiking", now)),
        emptyList(),
        DbContactSummary("c1", "Talked about a trip", now, "friends"),
        listOf(DbContactMemoryHook("h1", "c1", "Ask about the trip", "2026-12-20 09:00:00", "How was it?", now))
    )

    @Test fun contactWithMemoriesSummaryAndHooksReadsBack() {
        storeAnna()
        assertEquals("Berlin", db.getContactById("c1")!!.city)
        assertEquals(listOf("Likes hiking"), db.getMemoriesForContact("c1").map { it.content })
        assertEquals("friends", db.getSummaryForContact("c1")!!.relationshipStatus)
        val hook = db.getHooksForContact("c1").single()
        assertEquals("How was it?", hook.suggestedReply)
        // A freshly stored hook starts out not notified.
        assertFalse(hook.isNotified)
    }

    @Test fun viewedItemsStayViewedAfterTheNextProcessStart() {
        storeAnna()
        db.markMemoriesAndSummaryAsViewed("c1")
        // A new process builds a new helper, which runs the initial tagging again.
        DatabaseHelper(ApplicationProvider.getApplicationContext()).ensureInitialNewTagsForExistingData()
        // The reads go through the first helper, so these checks show the viewed state is kept in
        // the database itself, not in the helper object.
        assertFalse(db.getHooksForContact("c1").single().isNew)
        assertFalse(db.getSummaryForContact("c1")!!.isNew)
        assertFalse(db.getMemoriesForContact("c1").single().isNew)
    }

    @Test fun memoryResultMergesIntoTheStoredContact() {
        storeAnna()
        // The contact is found by name, Anna, and not by id.
        db.executeMemoryMerge(
            "Anna",
            JSONObject().put("occupation", "Nurse").put("city", ""),
            listOf("Likes hiking", "Has a dog named Max"),
            "Planning a trip"
        )
        val contact = db.getContactById("c1")!!
        assertEquals("Nurse", contact.occupation)
        // The empty city in the JSON leaves the stored Berlin in place, while the non-empty
        // occupation is written.
        assertEquals("Berlin", contact.city)
        assertEquals("completed", contact.memoryTaskStatus)
        val memories = db.getMemoriesForContact("c1").associateBy { it.content }
        assertEquals(setOf("Likes hiking", "Has a dog named Max"), memories.keys)
        // The memory that was already stored keeps its id m1; only the new content is added, and
        // it is flagged new.
        assertEquals("m1", memories.getValue("Likes hiking").id)
        assertTrue(memories.getValue("Has a dog named Max").isNew)
        assertEquals("Planning a trip", db.getSummaryForContact("c1")!!.summaryContent)
        // A profile-only result keeps the stored memories.
        db.executeMemoryMerge("Anna", JSONObject().put("city", "Hamburg"), emptyList(), "")
        // An empty memory list leaves both stored memories in place rather than clearing them.
        assertEquals(2, db.getMemoriesForContact("c1").size)
    }
}
