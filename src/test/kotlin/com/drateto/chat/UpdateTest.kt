package com.drateto.chat

import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)

    /** A second stand-in whose version 20 is forced and whose download is not an APK. */
    private val forcedServer: String by lazy {
        val dir = Files.createTempDirectory("update").toFile()
        File(dir, "downloads").mkdirs()
        // The name ends in .apk but the content is plain text, so the download itself succeeds and
        // only the check on the file can refuse it.
        File(dir, "downloads/not-an-apk.apk").writeText("plain text")
        // force is true and minSupportedVersionCode equals latestVersionCode, so an installed
        // version below 20 counts as a forced update.
        File(dir, "version.json").writeText(
            """{"latestVersionCode": 20, "latestVersionName": "2.0.2", "force": true, "minSupportedVersionCode": 20,""" +
                """ "file": "not-an-apk.apk", "changelog": "x"}"""
        )
        StubBackend.startWithData(dir)
    }

    private fun idleUntil(done: () -> Boolean) {
        // done is checked before each idle, so a condition that already holds returns at once.
        // Otherwise it gives up after 200 rounds of 50 ms, about ten seconds.
        repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        error("timed out")
    }

    /** Starts MainActivity against the forced server and returns the update sheet, if one opened. */
    private fun resumeMain(): DialogFragment? {
        runBlocking {
            prefs.setCustomApiBaseUrl(forcedServer); prefs.setApiBaseUrlMode(1); prefs.setIsFirstLaunch(false)
            // Zeroing the stored version info means that reading 20 later proves a fresh fetch
            // from this server.
            prefs.setVersionInfo(0, "", "", false, 0, "")
        }
        ActivityScenario.launch(MainActivity::class.java).use { main ->
            // The first resume comes before the main screen is set up; the check runs on the next.
            idleUntil { var ready = false; main.onActivity { ready = it.supportFragmentManager.findFragmentByTag("fragment_home") != null }; ready }
            // Moving back to STARTED and then RESUMED produces the second resume, on which the
            // version check runs.
            main.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            // Waits until the check has stored version 20 from the forced server.
            idleUntil { runBlocking { prefs.latestVersionCode.first() } == 20 }
            repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
            var sheet: DialogFragment? = null
            main.onActivity {
                sheet = it.supportFragmentManager.findFragmentByTag("AppUpdateBottomSheet") as DialogFragment?
                sheet?.dialog?.onBackPressed()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(sheet, it.supportFragmentManager.findFragmentByTag("AppUpdateBottomSheet"))
                // The ?: true lets the check pass when the sheet or its dialog is null; the caller
                // asserts on the returned sheet itself.
                assertTrue(sheet?.dialog?.isShowing ?: true)
            }
            // Returning from inside use still closes the scenario before the sheet reaches the
            // caller.
            return sheet
        }
    }

    /**
     * Checks that the forced sheet cannot be cancelled. With the installed versionCode raised to
     * 20, equal to the server's latest, it checks that no sheet opens.
     */
    @Suppress("DEPRECATION")
    @Test fun aForcedNewerVersionOpensASheetThatStaysAndAnEqualOneOpensNothing() {
        val sheet = resumeMain()
        assertFalse(sheet!!.isCancelable)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionCode = 20
        try {
            assertNull(resumeMain())
        } finally {
            // The finally block sets the versionCode back to 19 even when the assertion fails, so
            // later code in the JVM does not see version 20.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionCode = 19
        }
    }

    private fun download(baseUrl: String): AppUpdateSnapshot {
        val info = runBlocking { ModelApiClient().fetchVersion(baseUrl) }
        val manager = AppUpdateManager(context)
        manager.startDownload(info)
        // This first query only initializes the variable; the loop replaces it until a final
        // status appears.
        var snapshot = manager.querySnapshot(info)
        idleUntil {
            snapshot = manager.querySnapshot(info)
            snapshot.status is AppUpdateStatus.Downloaded || snapshot.status is AppUpdateStatus.Failed
        }
        return snapshot
    }

    @Test fun theDownloadRefusesAFileThatIsNotTheAppsApkAndKeepsTheApp() {
        val refused = download(forcedServer)
        // A null localFile shows that the refused file is not kept as the downloaded update.
        assertEquals(AppUpdateStatus.Failed("安装包已损坏，请重新下载"), refused.status)
        assertNull(refused.localFile)

        val done = download(StubBackend.baseUrl)
        assertEquals(AppUpdateStatus.Downloaded, done.status)
        assertArrayEquals(File("stubs/data/downloads/drateto-update-2.0.2-20.apk").readBytes(), done.localFile!!.readBytes())
    }
}
