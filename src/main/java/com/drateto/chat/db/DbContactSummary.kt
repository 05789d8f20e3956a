/*
 * Holds one contact's summary text; relationship status may be null, and isNew defaults to false.
 */
package com.drateto.chat.db

data class DbContactSummary(
    val contactId: String,
    val summaryContent: String,
    val updatedAt: String,
    val relationshipStatus: String? = null,
    val isNew: Boolean = false
)
