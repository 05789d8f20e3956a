/*
 * Saves an edited contact on the IO dispatcher, then publishes it to Compose state and calls
 * onContactUpdated. The two overloads do the same work; the internal one takes its parameters in
 * another order and calls DatabaseHelper directly.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveContactProfile(
    context: Context,
    updatedContact: DbContact,
    currentContact: MutableState<DbContact>,
    onContactUpdated: () -> Unit
) {
    withContext(Dispatchers.IO) {
        updateContactProfileInBackground(context, updatedContact)
    }

    // State changes only after the write returns, so if the write throws, the UI keeps the old
    // contact.
    currentContact.value = updatedContact
    onContactUpdated()
}

internal suspend fun saveContactProfile(updatedContact: DbContact, onContactUpdated: () -> Unit, context: Context, currentContactState: MutableState<DbContact>) {
    withContext(Dispatchers.IO) {
        DatabaseHelper.getInstance(context).updateContactProfile(updatedContact)
    }
    currentContactState.value = updatedContact
    onContactUpdated()
}
