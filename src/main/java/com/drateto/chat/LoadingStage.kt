/*
 * Names three loading phases: preset cycling, backend streaming and finishing.
 */
package com.drateto.chat

enum class LoadingStage {
    PRESET_CYCLE,
    BACKEND_STREAMING,
    FINISHING
}
