/*
 * Draws a fixed 122 by 164 dp mock-up of a chat screen with a translucent round button centred
 * over it. The outer Box stacks two layers in order: first a Column with a header strip, two green
 * message bars and a footer strip, then a Surface painted on top. There are no parameters or
 * state, so every call renders the same picture.
 */
package com.drateto.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The clip comes before the background so the fill follows the 6 dp rounded corners, and the
 * border reuses the same shape so its outline lines up with them.
 */
internal val ExperienceGuideFloatingBall: @Composable () -> Unit = {
                val shape = RoundedCornerShape(6.dp)
                Box(
                    modifier =
                        Modifier
                            .size(width = 122.dp, height = 164.dp)
                            .clip(shape)
                            .background(Color(0xFFF4F4F4))
                            .border(0.6.dp, Color(0xFF444444), shape),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The header strip is 20 dp tall and slightly lighter than the card's own
                        // fill.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(20.dp)
                                    .background(Color(0xFFFDFDFD))
                        )
                        Spacer(Modifier.height(10.dp))
                        // Two bars, each followed by a 10 dp gap, so the fixed content totals 20 +
                        // 10 + 2 × (18 + 10) = 86 dp.
                        repeat(2) {
                            // The padding is applied before the width fraction, so the bar gets
                            // 76% of the width left after the padding: (122 − 20) × 0.76 ≈ 77.5
                            // dp. align(End) then places it 10 dp from the right edge.
                            Box(
                                modifier =
                                    Modifier
                                        .padding(horizontal = 10.dp)
                                        .fillMaxWidth(0.76f)
                                        .height(18.dp)
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(Color(0xFF95EC69))
                                        .align(Alignment.End)
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                        // The weighted spacer takes the leftover height, 164 − 86 − 28 = 50 dp,
                        // which pushes the footer to the bottom edge.
                        Spacer(Modifier.weight(1f))
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(28.dp)
                                    .background(Color(0xFFF5F5F5))
                        )
                    }
                    // As the Box's second child, the Surface draws over the Column. Its own
                    // align(Center) overrides the Box's TopStart alignment, and the 0xAA alpha
                    // keeps the mock-up partly visible underneath.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(42.dp),
                        shape = CircleShape,
                        color = Color(0xAAE0E0E0)
                    ) {
                        // The Row centres the glyph both ways inside the 42 dp circle.
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "✦",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
        }
