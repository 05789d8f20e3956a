/*
 * Renders one guide timeline entry by list index, wrapping its content in a fade-and-slide enter
 * transition inside the supplied column scope.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Holds the shared entry list and display settings so a single instance can be invoked once per
 * lazy-list index.
 */
internal class WeChatGuideItemsIndexed(
    private val items: List<GuideTimelineItem>,
    private val scope: ColumnScope,
    private val systemText: Long,
    private val isDark: Boolean,
    private val selfAvatar: GuideAvatar,
    private val otherAvatar: GuideAvatar,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // The slide offset lambda is remembered so it is created only once per item
        val initialOffsetY = remember { { fullHeight: Int -> fullHeight / 2 } }
        // The slide starts half the content's height below its place, so a 120 px entry begins 60
        // px down.
        scope.AnimatedVisibility(
            visible = true,
            enter = fadeIn() + slideInVertically(initialOffsetY = initialOffsetY),
        ) {
            // The item plus every stored setting passes unchanged to WeChatGuideContent.
            WeChatGuideContent(item, systemText, isDark, selfAvatar, otherAvatar)
        }
    }
}
