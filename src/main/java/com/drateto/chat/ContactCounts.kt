/*
 * Builds three maps keyed by contact ID: a summary, a new-memory count and a new-hook count. Each
 * map makes its own pass over the list, so the database is queried three times per contact.
 */
package com.drateto.chat

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactSummary

internal fun buildContactCounts(
    fetchedContacts: List<DbContact>,
    db: DatabaseHelper
): Triple<Map<String, DbContactSummary>, Map<String, Int>, Map<String, Int>> {
    // A contact with no stored summary gets one with empty text fields, so every fetched ID has a
    // summary entry.
    val summaries = fetchedContacts.associate { contact ->
        contact.contactId to (db.getSummaryForContact(contact.contactId)
            ?: DbContactSummary(contact.contactId, "", ""))
    }
    val memories = fetchedContacts.associate { contact ->
        contact.contactId to db.getNewMemoryCountForContact(contact.contactId)
    }
    val hooks = fetchedContacts.associate { contact ->
        contact.contactId to db.getNewHookCountForContact(contact.contactId)
    }
    return Triple(summaries, memories, hooks)
}
