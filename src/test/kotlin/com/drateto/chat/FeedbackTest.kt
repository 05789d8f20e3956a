/*
 * Submits drafts through FeedbackRepository to StubBackend and inspects the stub's request log.
 * "POST /feedback" entries count requests sent, and "feedback #" entries count feedback the stub
 * kept. The log is shared across tests, so each check compares counts taken before and after
 * instead of absolute numbers.
 */
package com.drateto.chat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedbackTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repository = FeedbackRepository(context)

    /**
     * Runs before each test so every submission reaches the stub.
     */
    @Before fun pointAtBackend() = runBlocking { StubBackend.pointAppAt(AppPreferences(context)) }

    private fun feedbackRequests() = StubBackend.log.count { it == "POST /feedback" }

    @Test fun feedbackReachesTheServer() = runBlocking {
        val before = StubBackend.log.count { it.startsWith("feedback #") }
        // Padded content is sent trimmed: the kept entry ends with the type, a space and the
        // trimmed text.
        val result = repository.submitFeedback(FeedbackDraft("bug", "  悬浮球偶尔不显示  ", "13800000000"))
        assertEquals(FeedbackSubmitResult.Success, result)
        val kept = StubBackend.log.filter { it.startsWith("feedback #") }
        assertEquals(before + 1, kept.size)
        assertTrue(kept.last().endsWith("bug 悬浮球偶尔不显示"))
    }

    /**
     * Whitespace-only content counts as empty, and the repository returns a ValidationError
     * without sending a request.
     */
    @Test fun emptyContentIsRefusedBeforeAnyRequest() = runBlocking {
        val before = feedbackRequests()
        val result = repository.submitFeedback(FeedbackDraft("bug", "   "))
        assertEquals(FeedbackSubmitResult.ValidationError("请填写反馈内容"), result)
        assertEquals(before, feedbackRequests())
    }

    @Test fun serverErrorShowsItsMessage() = runBlocking {
        // The stub refuses this feedback type. The server's message is passed through unchanged as
        // the Failure text.
        val result = repository.submitFeedback(FeedbackDraft("praise", "很好用"))
        assertEquals(FeedbackSubmitResult.Failure("不支持的反馈类型"), result)
    }
}
