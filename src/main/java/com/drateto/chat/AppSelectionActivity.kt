package com.drateto.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class AppSelectionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appPreferences = AppPreferences(this)
        setContent {
            SettingsTheme {
                // Dismissing the sheet finishes the activity, so the activity lives only while the
                // sheet is shown.
                AppSelectionBottomSheet(
                    appPreferences = appPreferences,
                    onDismiss = ::finish
                )
            }
        }
    }
}
