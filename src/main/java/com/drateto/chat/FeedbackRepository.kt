/*
 * Sends a user's feedback draft to the server and turns every outcome into a FeedbackSubmitResult.
 * The draft is validated first. Then recent logs, the persisted session and device info are
 * gathered and built into a request. The API client posts that request to the base URL read from
 * preferences. Validation messages, rejected responses and exceptions from the API call or the URL
 * read all come back as result values, not thrown errors.
 */
package com.drateto.chat

import android.content.Context
import kotlinx.coroutines.flow.first

class FeedbackRepository(
    private val context: Context,
    private val modelApiClient: ModelApiClient = ModelApiClient(),
    private val appPreferences: AppPreferences = AppPreferences(context.applicationContext),
    private val accountSessionManager: AccountSessionManager = AccountSessionManager(context.applicationContext),
) {
    suspend fun submitFeedback(draft: FeedbackDraft): FeedbackSubmitResult {
        // A non-null message from validateFeedbackDraft returns here, before any logs, session or
        // device data are gathered.
        validateFeedbackDraft(draft)?.let { message ->
            return FeedbackSubmitResult.ValidationError(message)
        }

        val logBase64 = FeedbackLogExtractor.extractRecentLogsBase64(context, 500)
        // If reading the session throws, it becomes null, and feedback is still sent with no user
        // id or access token.
        val session = runCatching { accountSessionManager.getPersistedSessionSnapshot() }.getOrNull()
        val deviceInfo = collectFeedbackDeviceInfo(
            context = context,
            deviceId = appPreferences.getDeviceId(),
        )
        // A blank user id, like a blank token below, is passed as null rather than as an empty
        // string.
        val request = buildFeedbackRequest(
            draft = draft,
            deviceInfo = deviceInfo,
            userId = session?.currentUser?.id?.takeIf { it.isNotBlank() },
            logBase64 = logBase64,
        )

        // Exceptions from the call or from reading apiBaseUrl go to onFailure. A response that
        // arrives with success false gets a fixed generic message instead.
        return runCatching {
            modelApiClient.submitFeedback(
                request = request,
                accessToken = session?.accessToken?.takeIf { it.isNotBlank() },
                baseUrl = appPreferences.apiBaseUrl.first(),
            )
        }.fold(
            onSuccess = { response ->
                if (response.success) {
                    FeedbackSubmitResult.Success
                } else {
                    FeedbackSubmitResult.Failure("提交失败，请稍后再试")
                }
            },
            onFailure = { throwable ->
                FeedbackSubmitResult.Failure(mapFeedbackThrowableToMessage(throwable))
            }
        )
    }
}
