package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * One parsed line of a reply stream: Analysis, Conversation, Detect, Done, Error, Option or Meta.
 */
sealed interface ReplyModel {
    companion object {
        /** Parses one stream line; null for a line that maps to no model. */
        suspend fun fromStreamChunk(chunk: String, contactName: String? = null): ReplyModel? {
            var model: ReplyModel? = null
            ReplyStreamCollector(FlowCollector { model = it }, contactName.orEmpty()).emit(chunk)
            return model
        }
    }
}

/** The stream's meta line: id is the session id sent back with the next request. */
data class MetaModel(val id: String) : ReplyModel
