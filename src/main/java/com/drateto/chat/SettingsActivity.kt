/*
 * Hosts the settings screen in Compose, creating the preferences and session helpers in each
 * onCreate and passing them in.
 */
package com.drateto.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SettingsActivity : ComponentActivity() {
    private lateinit var appPreferences: AppPreferences
    private lateinit var accountSessionManager: AccountSessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appPreferences = AppPreferences(this)
        accountSessionManager = AccountSessionManager(this)

        setContent {
            SettingsTheme {
                // Closing starts MainActivity and then finishes this activity, so going back does
                // not return to settings.
                SettingsScreen(
                    appPreferences = appPreferences,
                    accountSessionManager = accountSessionManager,
                    onClose = { startActivity(Intent(this, MainActivity::class.java)); finish() }
                )
            }
        }
    }
}
