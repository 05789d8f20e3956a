/*
 * Persists an edited contact held in a Ref on the IO dispatcher, then publishes it to the compose
 * state and calls back.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun saveContactUpdate(
    updatedContact: Ref.ObjectRef<DbContact>,
    onContactUpdated: () -> Unit,
    context: Context,
    currentContact: MutableState<DbContact>,
) {
    withContext(Dispatchers.IO) {
        persistContactRef(context, updatedContact)
    }
    // This is assigned only after persistContactRef returns, and it reads the Ref's element at
    // that moment.
    currentContact.value = updatedContact.element
    onContactUpdated()
}
