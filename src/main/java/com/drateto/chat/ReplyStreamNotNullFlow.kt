/*
 * Adapts a flow of raw JSON strings into a flow of parsed ReplyModel items, parsing lazily on
 * collection.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReplyStreamNotNullFlow(
    private val flow: Flow<String>
) : Flow<ReplyModel> {
    override suspend fun collect(collector: FlowCollector<ReplyModel>) {
        flow.collect(ReplyStreamNotNullCollector(collector))
    }
}
