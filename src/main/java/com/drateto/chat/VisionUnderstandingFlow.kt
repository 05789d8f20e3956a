package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw streamed lines to parsed [VisionUnderstandingEvent]s, dropping lines
 * that don't parse or carry an unknown type.
 */
class VisionUnderstandingFlow(
    private val upstream: Flow<String>
) : Flow<VisionUnderstandingEvent> {
    /**
     * Each collection wraps the upstream in a fresh collector, so every line maps to at most one
     * event and order is kept.
     */
    override suspend fun collect(collector: FlowCollector<VisionUnderstandingEvent>) {
        upstream.collect(VisionUnderstandingFlowCollector(collector))
    }
}
