/*
 * Holds a scene string and a stage string together as one value.
 */
package com.drateto.chat

data class SceneAndStage(
    val scene: String,
    val stage: String
)
