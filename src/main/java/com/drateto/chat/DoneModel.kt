/*
 * Reply marker that carries nothing but a fixed "done" type tag.
 */
package com.drateto.chat

data class DoneModel(
    val type: String = "done"
) : ReplyModel
