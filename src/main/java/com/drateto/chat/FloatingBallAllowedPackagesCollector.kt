/*
 * Passes each emitted set of allowed package names to the visibility manager unchanged.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

object FloatingBallAllowedPackagesCollector : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) = FloatingBallVisibilityManager.updateAllowedPackages(value)
}
