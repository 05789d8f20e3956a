/*
 * Two priority levels, High and Normal, for a home notice card.
 */
package com.drateto.chat

enum class HomeNoticePriority {
    High,
    Normal
}
