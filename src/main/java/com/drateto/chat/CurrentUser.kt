/*
 * User record whose fields all default to empty or false, so it can be built with no arguments.
 */
package com.drateto.chat

data class CurrentUser(
    val id: String = "",
    val phone: String = "",
    val displayName: String = "",
    val showVipValuePromo: Boolean = false,
    val rawJson: String = ""
)
