/*
 * Holds the server's reply to a feedback submission, read by Gson; only its success flag is
 * checked.
 */
package com.drateto.chat

import com.google.gson.annotations.SerializedName

data class FeedbackResponse(
    @SerializedName("success")
    val success: Boolean,
)
