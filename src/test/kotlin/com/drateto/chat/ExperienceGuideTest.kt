/*
 * Drives ExperienceGuideActivity through its Compose UI, launched with an intent that skips the
 * agreement and ignores the saved gender. One test plays the guide to the end: it taps the ball,
 * picks the second option, sees the chosen reply, and expects RESULT_OK. The other checks that
 * back presses are ignored when disableBack is set.
 */
package com.drateto.chat

import android.app.Activity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExperienceGuideTest {
    /**
     * The rule opens nothing itself; the ActivityScenario started in each test supplies the
     * composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun chosenReplyIsSentAndTheGuideFinishesWithOk() {
        // Launched for a result so the test can read the result code after "完成" finishes the
        // activity.
        val scenario = ActivityScenario.launchActivityForResult<ExperienceGuideActivity>(
            ExperienceGuideActivity.createIntent(context, useSavedGender = false, skipAgreement = true)
        )
        compose.waitFor(hasTestTag("guide_ball"))
        compose.onNodeWithTag("guide_ball").performClick()
        compose.waitFor(hasTestTag("guide_option_1"))
        // Option tags are numbered, and the reply text checked below is the one expected for
        // guide_option_1.
        compose.onNodeWithTag("guide_option_1").performClick()
        compose.waitFor(hasText("完成"))
        compose.onNodeWithText("累了就早点休息", substring = true).assertExists()
        compose.onNodeWithText("完成").performClick()
        // ActivityScenario.getResult waits for the activity to finish, so this also proves that
        // tapping "完成" closed the guide.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
    }

    @Test fun backDoesNotLeaveWhenDisabled() {
        ActivityScenario.launch<ExperienceGuideActivity>(
            ExperienceGuideActivity.createIntent(context, useSavedGender = false, skipAgreement = true, disableBack = true)
        ).use { scenario ->
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }
}
