/*
 * Shows a short toast saying new memories and reminders were added.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast

fun reminderAddedToast(context: Context) =
    Toast.makeText(context, "已成功给现有联系人追加新记忆与提醒 🏷️", Toast.LENGTH_SHORT).show()
