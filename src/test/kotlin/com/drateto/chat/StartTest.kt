package com.drateto.chat

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * No activity is created by this rule; it only lets the test find Compose nodes in the
     * activities the scenarios launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    @Test fun firstLaunchGoesThroughOnboardingToTheMainScreen() {
        runBlocking { StubBackend.pointAppAt(prefs); prefs.setIsFirstLaunch(true) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        // The scenario is closed by use when the block ends, before onboarding is launched on its
        // own.
        ActivityScenario.launch<MainActivity>(launcher).use { main ->
            // The onboarding check reads the preferences off the main thread, then starts onboarding and finishes.
            val app = shadowOf(context as android.app.Application)
            val started = mutableListOf<String>()
            // Up to 250 rounds of 20 ms, about five seconds. Once onboarding is seen, the
            // remaining rounds do nothing.
            repeat(250) {
                if (OnboardingActivity::class.java.name !in started) {
                    shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
                    // generateSequence keeps pulling started intents until nextStartedActivity
                    // returns null, so every intent queued since the last round is recorded.
                    generateSequence { app.nextStartedActivity }.forEach { started += it.component!!.className }
                }
            }
            assertTrue(OnboardingActivity::class.java.name in started)
            // A finished activity may already be destroyed, and onActivity cannot reach it then,
            // so isFinishing is only checked while it is still alive.
            if (main.state != Lifecycle.State.DESTROYED) main.onActivity { assertTrue(it.isFinishing) }
        }
        ActivityScenario.launch<OnboardingActivity>(OnboardingActivity::class.java).use { onboarding ->
            val consents = StubBackend.log.count { it == "POST /v1/app/consent" }
            // The clicks follow the onboarding screens in order. Each tag and text must match what
            // the current screen shows, or the click fails.
            compose.click(hasTestTag("onboarding_agree"))
            compose.click(hasText("女"))
            compose.onNodeWithText("下一步").performClick()
            compose.click(hasTestTag("onboarding_later"))
            compose.click(hasText("下一步"))
            compose.click(hasText("分享截图"))
            compose.click(hasText("下一步"))
            compose.click(hasText("跳过"))
            compose.click(hasTestTag("onboarding_guest"))
            // About one second of idling and sleeping lets the guest choice finish its writes
            // before the preferences are read.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertFalse(runBlocking { prefs.isFirstLaunch.first() })
            assertEquals(consents + 1, StubBackend.log.count { it == "POST /v1/app/consent" })
            assertEquals("FEMALE", runBlocking { prefs.userGender.first() })
            // Sharing screenshots was chosen as the trigger, so the floating ball is switched off.
            assertFalse(runBlocking { prefs.floatingBallEnabled.first() })
            // Onboarding must start MainActivity when it ends. A null next intent fails here with
            // a NullPointerException.
            onboarding.onActivity { assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className) }
        }
        ActivityScenario.launch<MainActivity>(MainActivity::class.java).use { main ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home_settings")).fetchSemanticsNodes().isNotEmpty() }
            main.onActivity {
                assertFalse(it.isFinishing)
                // The fragment tags and the bottom_nav id must match what MainActivity uses, or
                // these lookups return null.
                assertNotNull(it.supportFragmentManager.findFragmentByTag("fragment_home"))
                assertNotNull(it.supportFragmentManager.findFragmentByTag("fragment_contacts"))
                assertNotNull(it.findViewById<android.view.View>(R.id.bottom_nav))
            }
        }
    }
}
