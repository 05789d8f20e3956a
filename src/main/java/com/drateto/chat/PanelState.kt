/*
 * Three display states of a panel: closed, collapsed or expanded.
 */
package com.drateto.chat

enum class PanelState { Closed, Collapsed, Expanded }
