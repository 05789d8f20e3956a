/*
 * Defines an internal enum with two constants, FloatingBall and Share.
 */
package com.drateto.chat

internal enum class TriggerMode { FloatingBall, Share }
