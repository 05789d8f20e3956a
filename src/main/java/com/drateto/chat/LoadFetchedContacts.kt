/*
 * Returns all contacts when the search text is empty or whitespace only. Otherwise it returns the
 * database's search results for that text.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

internal fun loadFetchedContacts(db: DatabaseHelper, searchQuery: MutableState<String>): List<DbContact> {
    return if (searchQuery.value.isBlank()) {
        db.getAllContacts()
    } else {
        db.searchContacts((searchQuery.value))
    }
}
