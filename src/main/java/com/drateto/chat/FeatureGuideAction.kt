/*
 * Immutable value holding an action's display label and a free-form type string.
 */
package com.drateto.chat

data class FeatureGuideAction(
    val label: String,
    val type: String,
)
