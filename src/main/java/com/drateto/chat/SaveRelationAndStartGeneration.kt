/*
 * Saves the contact's relation, then starts at most one reply generation: an image chat when a
 * pending shared image is stored for the history request, otherwise a text generation only if the
 * repository has no last request.
 */
package com.drateto.chat

import kotlinx.coroutines.CoroutineScope

internal suspend fun saveRelationAndStartGeneration(
    appPreferences: AppPreferences,
    contactName: String,
    relation: String,
    historyRequestId: Long,
    replyGenerator: ReplyGenerator,
    coroutineScope: CoroutineScope,
    chatMessages: String,
) {
    appPreferences.setContactRelation(contactName, relation)
    // A pending image found here takes priority over text generation.
    val pendingImage = PendingShareImageRequestStore.consume(historyRequestId)
    when {
        pendingImage != null -> {
            // Uses the contact name stored with the image, not the contactName argument.
            ReplyRepository.startImageChatGeneration(
                imageBase64 = pendingImage.imageBase64,
                userMessage = pendingImage.userMessage,
                contactName = pendingImage.contactName,
                replyGenerator = replyGenerator,
                scope = coroutineScope,
            )
        }
        // With no pending image and an existing last request, neither branch matches and nothing
        // is started.
        !ReplyRepository.hasLastRequest() -> {
            ReplyRepository.startGeneration(
                chatMessages = chatMessages,
                contactName = contactName,
                replyGenerator = replyGenerator,
                scope = coroutineScope,
            )
        }
    }
}
