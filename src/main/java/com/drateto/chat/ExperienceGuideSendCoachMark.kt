/*
 * Exposes SendCoachMark as a lambda with an AnimatedVisibilityScope receiver, the form that
 * animated-visibility content takes.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal val ExperienceGuideSendCoachMark: @Composable AnimatedVisibilityScope.() -> Unit = {
                        SendCoachMark()
                }
