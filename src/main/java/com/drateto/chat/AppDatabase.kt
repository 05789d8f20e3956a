package com.drateto.chat

import android.app.Application
import com.drateto.chat.db.DatabaseHelper

/** Test-data actions of the developer options, on the contacts database and its reminder alarms. */
object AppDatabase {
    /** Removes every test reminder (ids starting "test_hook_") and cancels its alarm. */
    fun clearAllTestReminders(app: Application) {
        val db = DatabaseHelper.getInstance(app)
        db.getAllHooksWithContacts().filter { it.id.startsWith("test_hook_") }.forEach {
            NotificationHelper.cancelHookReminder(app, it.id)
            db.deleteHook(it.id)
        }
    }

    /** Adds a test reminder that fires in 5 seconds; runs off the main thread, so it shows no toast. */
    fun insertTestPeriodicReminder(app: Application) {
        NotificationHelper.createTestHookReminder(app, 5L, "5秒", showToast = false)
    }
}
