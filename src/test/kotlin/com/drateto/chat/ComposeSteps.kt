package com.drateto.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

/** Waits until some node matches. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the first matching node and clicks it, scrolled into view unless [scroll] is off. */
fun ComposeTestRule.click(matcher: SemanticsMatcher, scroll: Boolean = true, timeoutMillis: Long = 10_000) {
    waitFor(matcher, timeoutMillis)
    val node = onAllNodes(matcher).onFirst()
    if (scroll) node.performScrollTo()
    node.performClick()
    waitForIdle()
}
