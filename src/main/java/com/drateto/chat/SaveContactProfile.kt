package com.drateto.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drateto.chat.db.DbContact

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

suspend fun saveContactProfile(
    context: Context,
    updatedContact: DbContact,
    currentContact: MutableState<DbContact>,
    onContactUpdated: () -> Unit
) {
    // The database write blocks, so it runs on the IO dispatcher and finishes before the state
    // changes.
    withContext(Dispatchers.IO) {
        updateContactProfileInBackground(context, updatedContact)
    }

    currentContact.value = updatedContact
    onContactUpdated()
}
