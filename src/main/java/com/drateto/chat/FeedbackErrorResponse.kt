/*
 * Gson-mapped error body; a response without an error key leaves error null.
 */
package com.drateto.chat

import com.google.gson.annotations.SerializedName

data class FeedbackErrorResponse(
    @SerializedName("error")
    val error: String? = null
)
