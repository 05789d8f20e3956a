/*
 * Timeline entries: a message flagged as self or not, system text, or an image preview.
 */
package com.drateto.chat

internal sealed interface GuideTimelineItem {
    data class Message(val content: String, val isSelf: Boolean) : GuideTimelineItem
    data class SystemText(val text: String) : GuideTimelineItem
    data object ImagePreview : GuideTimelineItem
}
