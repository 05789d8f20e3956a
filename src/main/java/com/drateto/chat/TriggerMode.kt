package com.drateto.chat

/**
 * Private, so it is visible only inside this file.
 */
private enum class TriggerMode { FloatingBall, Share }
