/*
 * Reply payload flagging whether a chat page was detected, with the type tag "detect" by default.
 */
package com.drateto.chat

data class DetectModel(
    val isChatPage: Boolean,
    val type: String = "detect"
) : ReplyModel
