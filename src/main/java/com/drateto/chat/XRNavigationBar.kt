/*
 * Draws a bottom navigation bar in Jetpack Compose: a two-segment tab pill, a round action button,
 * and an optional screenshot thumbnail above them. AppleStyleNavigationBar keeps no selection
 * state of its own. It places the pill indicator from selectedIndex and reports taps through
 * onItemSelected, so the caller must feed the new index back in. The thumbnail is shown while
 * recentScreenshotUri is non-null. A tap forwards the uri to onAnalyzeScreenshot, and a long
 * enough rightward swipe calls onDismissScreenshot; the badge only leaves once the caller passes
 * null. The pill and the button each stack a BackdropBlurView, a translucent fill and a gradient
 * border beneath their content.
 */
package com.drateto.chat

import android.net.Uri
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt

/**
 * Stacks the optional thumbnail badge above a 56dp row holding the tab pill on the left and the
 * action button on the right. The Column's End alignment pins the badge to the right edge, above
 * the button.
 */
@Composable
fun AppleStyleNavigationBar(
    selectedIndex: Int,
    onItemSelected: (Int) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onAiButtonClick: () -> Unit,
    recentScreenshotUri: Uri? = null,
    onAnalyzeScreenshot: (Uri) -> Unit = {},
    onDismissScreenshot: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Looks up the view with id nav_host_fragment through the root view on each composition. Both
    // BackdropBlurView instances below receive this same reference.
    val targetView = LocalView.current.rootView.findViewById<View>(R.id.nav_host_fragment)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // Enter and exit are asymmetric. The badge drops in from above, for example starting 200px
        // higher when it is 600px tall (-600 / 3). It leaves by sliding its full width to the
        // right while shrinking and fading, matching the rightward swipe that dismisses it.
        AnimatedVisibility(
            visible = recentScreenshotUri != null,
            modifier = Modifier.padding(bottom = 6.dp),
            enter = fadeIn(
                animationSpec = tween(durationMillis = 220),
                initialAlpha = 0f
            ) + expandVertically(
                animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing)
            ) + slideInVertically(
                animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing),
                initialOffsetY = { fullHeight -> -fullHeight / 3 }
            ),
            exit = fadeOut(
                animationSpec = tween(durationMillis = 180),
                targetAlpha = 0f
            ) + shrinkVertically(
                animationSpec = tween(durationMillis = 200)
            ) + slideOutHorizontally(
                animationSpec = tween(durationMillis = 200),
                targetOffsetX = { fullWidth -> fullWidth }
            )
        ) {
            // AnimatedVisibility keeps composing this content during the exit animation after the
            // uri has become null, so the last non-null uri keeps the badge shown for those frames.
            val lastUri = remember { mutableStateOf(recentScreenshotUri) }
            // Each non-null uri overwrites the remembered one, so the badge always shows the
            // newest screenshot. A null is never stored, which keeps the old image during exit.
            if (recentScreenshotUri != null) lastUri.value = recentScreenshotUri
            val badgeUri = lastUri.value
            if (badgeUri != null) {
                // onAnalyze captures badgeUri, the uri being displayed, rather than reading the
                // parameter, which may already be null.
                RecentScreenshotThumbnailBadge(
                    imageUri = badgeUri,
                    onAnalyze = { onAnalyzeScreenshot(badgeUri) },
                    onDismiss = onDismissScreenshot
                )
            }
        }

        // ==================== 导航栏主行 ====================
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 毛玻璃药丸 + 内部分段 (History / Contacts)
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(56.dp)
                    .clip(RoundedCornerShape(28.dp))
            ) {
                // 药丸毛玻璃背景
                AndroidView(
                    factory = { context ->
                        BackdropBlurView(context).apply {
                            // Children of this Box draw in order: the blur view first, then the
                            // translucent fill, then the gradient border, then the tabs on top.
                            // The update block repeats the same setup call whenever Compose runs
                            // update.
                            setupTargetView(targetView, 35f)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { blurView ->
                        blurView.setupTargetView(targetView, 35f)
                    }
                )

                // Translucent fill over the blurred backdrop, clipped to the pill's rounded shape
                // by the parent's clip.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xB318181A))
                )

                // 高光边框
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(
                            width = 1.dp,
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.22f),
                                    Color.White.copy(alpha = 0.06f)
                                )
                            ),
                            shape = RoundedCornerShape(28.dp)
                        )
                )

                // The constraints are measured inside the 4dp padding. With the fixed 220dp pill,
                // maxWidth is 212dp, so each half is 106dp.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The indicator is exactly half of the inner width. The two weight(1f) tabs
                    // below also split that width in half, so the indicator lines up with one tab.
                    val pillWidth = maxWidth / 2f
                    // Index 0 slides the indicator to 0dp, and any other index puts it at
                    // pillWidth (106dp here). The value animates over 300ms, so switching tabs
                    // glides the indicator across.
                    val offsetX by animateDpAsState(
                        targetValue = if (selectedIndex == 0) 0.dp else pillWidth,
                        animationSpec = tween(300, easing = FastOutSlowInEasing),
                        label = "tabPillOffset"
                    )

                    // 选中指示器
                    Box(
                        modifier = Modifier
                            .offset(x = offsetX)
                            .width(pillWidth)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0xFF3F3F46).copy(alpha = 0.7f))
                    )

                    // 两个分段
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Tab 0 and tab 1 only report their index. Selection changes visually once
                        // the caller passes the new selectedIndex back in.
                        TabItem(
                            icon = Icons.Outlined.History,
                            label = "历史",
                            selected = selectedIndex == 0,
                            modifier = Modifier.weight(1f),
                            onClick = { onItemSelected(0) }
                        )
                        TabItem(
                            icon = Icons.Filled.Person,
                            label = "联系人",
                            selected = selectedIndex == 1,
                            modifier = Modifier.weight(1f),
                            onClick = { onItemSelected(1) }
                        )
                    }
                }
            }

            // ==================== 圆形 AI 按钮 ====================
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onAiButtonClick)
            ) {
                // 圆形磨砂玻璃背景
                AndroidView(
                    factory = { context ->
                        BackdropBlurView(context).apply {
                            // The round button reuses the pill's layering: blur view, fill,
                            // border, icon. Because clip comes before clickable, the press ripple
                            // is confined to the circle.
                            setupTargetView(targetView, 35f)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { blurView ->
                        blurView.setupTargetView(targetView, 35f)
                    }
                )

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xB318181A))
                )

                // Same vertical white gradient as the pill border, but drawn with CircleShape to
                // follow the button outline.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(
                            width = 1.dp,
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.22f),
                                    Color.White.copy(alpha = 0.06f)
                                )
                            ),
                            shape = CircleShape
                        )
                )

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.AutoAwesome,
                        contentDescription = "获取回复 / 上传截图",
                        modifier = Modifier.size(24.dp),
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }
            }
        }
    }
}

/**
 * A tap-to-analyze, swipe-right-to-dismiss card that sways gently. A continuous sway and a user
 * drag offset add together into one horizontal offset, and the drag also fades the card.
 */
@Composable
fun RecentScreenshotThumbnailBadge(
    imageUri: Uri,
    onAnalyze: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Both sway values share one infinite transition with the same 1600ms reversing tween and zero
    // start offset. The card therefore drifts to +5dp while tilting to +2.5 degrees, then swings
    // back, in step.
    val infiniteTransition = rememberInfiniteTransition(label = "screenshotThumbnailSway")
    val swayX by infiniteTransition.animateFloat(
        initialValue = -5f,
        targetValue = 5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(0)
        ),
        label = "swayX"
    )
    val swayRotation by infiniteTransition.animateFloat(
        initialValue = -2.5f,
        targetValue = 2.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(0)
        ),
        label = "swayRotation"
    )

    // dragOffsetX is the raw drag target in pixels. dismissOffset springs toward it with no
    // bounce, so a release that resets the target to 0 glides the card back instead of snapping.
    val dragOffsetX = remember { mutableFloatStateOf(0f) }
    val dismissOffset = androidx.compose.animation.core.animateFloatAsState(
        targetValue = dragOffsetX.floatValue,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioNoBouncy,
            stiffness = 400f
        ),
        label = "dismissOffset"
    )
    // For example, at density 3 this is 210px.
    val dismissThresholdPx = with(density) { 70.dp.toPx() }
    val interactionSource = remember { MutableInteractionSource() }

    // dismissOffset and the sway are read inside the offset and graphicsLayer lambdas. Changes
    // therefore redo only placement and drawing, not recomposition of the card.
    Box(
        modifier = modifier
            .offset {
                // The pixel drag offset and the sway, converted from dp to px, are summed and
                // rounded to whole pixels. The vertical offset stays 0.
                androidx.compose.ui.unit.IntOffset(
                    (dismissOffset.value + swayX.dp.toPx()).roundToInt(),
                    0
                )
            }
            .graphicsLayer {
                rotationZ = swayRotation
                // Fades linearly and reaches zero at 1.6 times the threshold. At density 3 the
                // divisor is 336px, so a 210px drag gives alpha 1 - 0.625 = 0.375. Values past
                // 336px clamp to 0.
                alpha = (1f - (dismissOffset.value / (dismissThresholdPx * 1.6f)))
                    .coerceIn(0f, 1f)
            }
            .pointerInput(Unit) {
                // The Unit key keeps one gesture coroutine alive across recompositions. It reads
                // dragOffsetX through the state object, so it always sees the current value.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (dragOffsetX.floatValue > dismissThresholdPx) {
                            // The threshold is checked against the raw drag target, not the
                            // animated offset, and the offset is left where it is.
                            onDismiss()
                        } else {
                            // A release short of the threshold, or a cancelled drag, resets the
                            // target to 0. The spring then animates the card back.
                            dragOffsetX.floatValue = 0f
                        }
                    },
                    onDragCancel = {
                        dragOffsetX.floatValue = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        if (dragAmount > 0f || dragOffsetX.floatValue > 0f) {
                            // Leftward motion only counts once the card is already to the right.
                            // It is clamped at 0, so the card never moves left of its rest
                            // position. From rest, a drag of -20 is ignored, while +30 then -50
                            // ends at 0.
                            dragOffsetX.floatValue =
                                (dragOffsetX.floatValue + dragAmount).coerceAtLeast(0f)
                        }
                    }
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onAnalyze
            )
    ) {
        // The card is 108 by 152dp with a black backing, visible while the image loads or where it
        // does not cover.
        Surface(
            modifier = Modifier
                .width(108.dp)
                .height(152.dp),
            shape = RoundedCornerShape(18.dp),
            color = androidx.compose.ui.graphics.Color.Black,
            border = androidx.compose.foundation.BorderStroke(2.dp, Color.appPrimaryPurple),
            shadowElevation = 10.dp
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                val context = LocalContext.current
                // The request is rebuilt only when imageUri changes. The 432 by 608 pixel decode
                // size is four times the card's dp size in each dimension, keeping the same aspect
                // ratio.
                val request = remember(imageUri) {
                    ImageRequest.Builder(context)
                        .data(imageUri)
                        .crossfade(true)
                        .size(432, 608)
                        .allowHardware(true)
                        .build()
                }

                // Crop fills the whole card and trims whichever dimension of the screenshot
                // overflows.
                AsyncImage(
                    model = request,
                    contentDescription = "最新截图",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // A corner radius of 999dp is larger than half this chip's height, so both ends
                // are fully rounded.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = Color.cardBackground,
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp,
                        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f)
                    ),
                    shadowElevation = 4.dp
                ) {
                    Text(
                        text = "滑除",
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.82f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * One half of the pill: icon and label centered in a full-height row. Selection switches both to
 * the accent color and bolds the label.
 */
@Composable
private fun TabItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Icon and text share this one animated color, so they fade together over 250ms when selection
    // flips.
    val contentColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) Color.appPrimaryPurple else Color(0x99FFFFFF),
        animationSpec = tween(250, easing = FastOutSlowInEasing),
        label = "tabContentColor"
    )
    // With indication set to null, tapping a tab shows no ripple. The sliding indicator in the
    // parent is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(19.dp),
            tint = contentColor
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
