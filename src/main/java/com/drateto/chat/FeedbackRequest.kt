/*
 * Holds the body of a feedback submission for Gson. Each property is written under the snake_case
 * name given by its SerializedName annotation. Contact, device, version, timestamp and user fields
 * default to null. Screenshot and log default to empty strings, and allowContact defaults to true.
 */
package com.drateto.chat

import com.google.gson.annotations.SerializedName

data class FeedbackRequest(
    @SerializedName("feedback_type")
    val feedbackType: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("contact")
    val contact: String? = null,
    @SerializedName("device_id")
    val deviceId: String? = null,
    @SerializedName("device_model")
    val deviceModel: String? = null,
    @SerializedName("system_version")
    val systemVersion: String? = null,
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("build_number")
    val buildNumber: String? = null,
    @SerializedName("screenshot_base64")
    val screenshotBase64: String = "",
    @SerializedName("log_base64")
    val logBase64: String = "",
    @SerializedName("allow_contact")
    val allowContact: Boolean = true,
    @SerializedName("timestamp")
    val timestamp: String? = null,
    @SerializedName("user_id")
    val userId: String? = null,
)
