/*
 * Saves the contact currently held in the Ref.ObjectRef through DatabaseHelper's shared instance,
 * reading the reference only at call time.
 */
package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import kotlin.jvm.internal.Ref

internal fun persistContactRef(context: Context, updatedContactRef: Ref.ObjectRef<DbContact>) {
    DatabaseHelper.getInstance(context).updateContactProfile(updatedContactRef.element)
}
