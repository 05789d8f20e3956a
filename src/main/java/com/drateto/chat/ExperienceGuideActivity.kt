/*
 * Launches the experience guide screen. Callers build the Intent with createIntent, which stores
 * three boolean flags as extras. onCreate reads the flags back, treating a missing extra as false.
 * It then passes them and an AppPreferences instance to ExperienceGuideRoute, wrapped in
 * SettingsTheme.
 */
package com.drateto.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExperienceGuideActivity : ComponentActivity() {
    companion object {
        /**
         * createIntent and onCreate must share these keys; a mismatched key silently reads back as
         * false.
         */
        private const val EXTRA_USE_SAVED_GENDER = "extra_use_saved_gender"
        private const val EXTRA_SKIP_AGREEMENT = "extra_skip_agreement"
        private const val EXTRA_DISABLE_BACK = "extra_disable_back"

        fun createIntent(
            context: Context,
            useSavedGender: Boolean,
            skipAgreement: Boolean = false,
            disableBack: Boolean = false
        ): Intent {
            return Intent(context, ExperienceGuideActivity::class.java).apply {
                putExtra(EXTRA_USE_SAVED_GENDER, useSavedGender)
                putExtra(EXTRA_SKIP_AGREEMENT, skipAgreement)
                putExtra(EXTRA_DISABLE_BACK, disableBack)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        val useSavedGender = intent.getBooleanExtra(EXTRA_USE_SAVED_GENDER, false)
        val skipAgreement = intent.getBooleanExtra(EXTRA_SKIP_AGREEMENT, false)
        // This flag is inverted into allowBack, so an Intent without the extra permits back
        // navigation.
        val disableBack = intent.getBooleanExtra(EXTRA_DISABLE_BACK, false)

        setContent {
            SettingsTheme {
                // onBack finishes without calling setResult, so a caller awaiting a result gets
                // RESULT_CANCELED; only onDone reports RESULT_OK.
                ExperienceGuideRoute(
                    prefs = prefs,
                    useSavedGender = useSavedGender,
                    skipAgreement = skipAgreement,
                    allowBack = !disableBack,
                    onBack = { finish() },
                    onDone = {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                )
            }
        }
    }
}
