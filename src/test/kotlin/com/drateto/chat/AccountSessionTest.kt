/*
 * Runs the SMS login flow of AccountSessionManager against StubBackend and checks what it leaves
 * in AppPreferences. Each test first points the app at the stub, requests a code, and then logs in
 * for the same phone, using the stub's code or a deliberately wrong one. The manager writes the
 * session and the test reads it back through the separate prefs object.
 */
package com.drateto.chat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountSessionTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPreferences(context)
    private val account = AccountSessionManager(context)

    /**
     * A fresh SMS account is expected to be non-VIP, with 10 remaining uses in the snapshot's
     * entitlements.
     */
    @Test fun smsLoginStoresTheSessionAndLogoutClearsIt() = runBlocking {
        StubBackend.pointAppAt(prefs)
        account.sendLoginCode("13800000001")
        account.loginWithSms("13800000001", StubBackend.smsCodeFor("13800000001"))
        val snapshot = account.getPersistedSessionSnapshot()
        assertTrue(snapshot.isLoggedIn)
        assertEquals("13800000001", snapshot.currentUser!!.phone)
        assertFalse(prefs.isVip.first())
        assertEquals(10, snapshot.entitlements!!.remainingUses)

        // After logout the login flag is false and the token reads back as an empty string, not as
        // a missing value.
        account.logout()
        assertFalse(prefs.isLoggedIn.first())
        assertEquals("", prefs.accessToken.first())
    }

    @Test fun wrongCodeIsRefused() = runBlocking {
        StubBackend.pointAppAt(prefs)
        account.sendLoginCode("13800000002")
        // "000000x" is seven characters and includes a letter, so it cannot be a valid code. If
        // the login ever succeeded, error would be null and the cast on the next line would throw,
        // which also fails the test.
        val error = runCatching { account.loginWithSms("13800000002", "000000x") }.exceptionOrNull()
        assertEquals(400, (error as ModelApiClient.ApiException).code)
        assertFalse(prefs.isLoggedIn.first())
    }
}
