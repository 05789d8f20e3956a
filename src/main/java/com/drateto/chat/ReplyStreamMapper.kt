/*
 * Exposes a flow of text lines as a ReplyModel flow; each collection parses the upstream lines
 * through a ReplyStreamCollector.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReplyStreamMapper(
    private val upstream: Flow<String>,
    private val contactName: String
) : Flow<ReplyModel> {
    override suspend fun collect(collector: FlowCollector<ReplyModel>) {
        upstream.collect(ReplyStreamCollector(collector, contactName))
    }
}
