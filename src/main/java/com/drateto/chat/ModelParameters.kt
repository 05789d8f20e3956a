/*
 * Bundles four float parameters with default values, and getDefault builds an instance using every
 * default.
 */
package com.drateto.chat

data class ModelParameters(
    val temperature: Float = 0.7f,
    val topP: Float = 1.0f,
    val frequencyPenalty: Float = 0.0f,
    val presencePenalty: Float = 0.0f
) {
    companion object {
        fun getDefault() = ModelParameters()
    }
}
