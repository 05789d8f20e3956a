/*
 * Holds the stateless geometry, timing and animation math behind the floating ball service: the
 * service feeds in screen sizes, touch points and drag positions and acts on the numbers or
 * decisions returned. During a drag, distance helpers pull the ball toward the close and hide
 * targets and choose a drop action. On release, other helpers decide minimization and which edge
 * the ball snaps to. The bounce and scale curves map an animator fraction in 0..1 to progress that
 * overshoots past 1 and settles back, built on the shared cubic ease-out. Only the readiness
 * helper touches the service or visibility manager.
 */
@file:JvmName("FloatingBallServiceKt")

package com.drateto.chat

import android.graphics.Color
import kotlin.math.hypot
import kotlin.math.min
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Returns half the edge bleed, positive for a ball minimized on the left and negative on the
 * right; with the default 10dp bleed that is 5 or -5.
 */
internal fun resolveMinimizedIconShiftDp(
    isLeft: Boolean,
    edgeBleedDp: Float = 10f
): Float {
    val halfOverflowDp = edgeBleedDp / 2f
    return if (isLeft) halfOverflowDp else -halfOverflowDp
}

// Touches on the ball itself are never handed to the system; touches at the screen edges,
// or near a ball that sits against an edge, are.
internal fun shouldDeferToSystemBackGesture(
    rawTouchX: Float,
    screenWidth: Int,
    edgeWidthPx: Float,
    floatingBallLeftPx: Int? = null,
    floatingBallWidthPx: Int? = null
): Boolean {
    // The hit test on the ball runs first and is inclusive at both ends, so a ball lying inside an
    // edge strip still keeps its own touches.
    if (floatingBallLeftPx != null && floatingBallWidthPx != null && floatingBallWidthPx > 0) {
        val ballRight = floatingBallLeftPx + floatingBallWidthPx
        if (rawTouchX >= floatingBallLeftPx && rawTouchX <= ballRight) {
            return false
        }
    }
    // Edge strips are inclusive: with a 1080px screen and 24px strips, x of 24 or 1056 defers.
    if (rawTouchX <= edgeWidthPx || rawTouchX >= screenWidth - edgeWidthPx) {
        return true
    }

    // Without usable ball bounds, only the edge strips count.
    if (floatingBallLeftPx == null || floatingBallWidthPx == null || floatingBallWidthPx <= 0) {
        return false
    }

    val ballRight = floatingBallLeftPx + floatingBallWidthPx
    // A ball whose near side lies within twice the strip width also hands over the gap between the
    // strip and itself. Touches inside the ball already returned above, so the 58 percent buffer
    // only matches touches on the screen side of the ball. Example: strip 24, ball left 30 and
    // width 120 give 30 <= 48, and a touch at 28 passes 28 <= 99.6.
    val exclusionZoneWidth = edgeWidthPx * 2f
    val ballGestureBufferPx = floatingBallWidthPx * 0.58f
    return (floatingBallLeftPx <= exclusionZoneWidth && rawTouchX <= floatingBallLeftPx.toFloat() + ballGestureBufferPx) ||
        (ballRight >= screenWidth - exclusionZoneWidth && rawTouchX >= ballRight.toFloat() - ballGestureBufferPx)
}

/**
 * Showing needs both no user stop in progress and no active dismissal.
 */
internal fun shouldAllowFloatingBallShow(
    isStoppingByUser: Boolean,
    dismissMode: FloatingBallService.FloatingBallDismissMode = FloatingBallService.FloatingBallDismissMode.NONE
): Boolean = !isStoppingByUser && dismissMode == FloatingBallService.FloatingBallDismissMode.NONE

internal fun shouldShowFloatingBallAsMinimized(
    preferredDisplayMode: String,
    runtimeMinimized: Boolean
): Boolean {
    // Matches the preference string exactly, case included; either source alone forces the
    // minimized look.
    return preferredDisplayMode == "minimized" || runtimeMinimized
}

internal fun shouldMinimizeFloatingBallFromRelease(
    leftX: Float,
    widthPx: Int,
    screenWidth: Int,
    minimizeThresholdPx: Float
): Boolean {
    // A zero or negative width never minimizes.
    if (widthPx <= 0) {
        return false
    }
    val rightX = leftX + widthPx
    // The ball must overhang a screen side by at least the threshold. Example: width 120, screen
    // 1080 and threshold 40 minimize at left -40, or at left 1000 where the right edge reaches
    // 1120.
    return leftX <= -minimizeThresholdPx || rightX >= screenWidth + minimizeThresholdPx
}

internal fun shouldCloseFloatingBallFromDrop(
    centerX: Float,
    centerY: Float,
    targetCenterX: Float,
    targetCenterY: Float,
    closeTargetRadiusPx: Float
): Boolean {
    // Plain Euclidean distance between centers, compared inclusively, so a drop exactly on the
    // radius closes.
    val distance = hypot(
        (centerX - targetCenterX).toDouble(),
        (centerY - targetCenterY).toDouble()
    ).toFloat()
    return distance <= closeTargetRadiusPx
}

internal fun resolveFloatingBallDropAction(
    centerX: Float,
    centerY: Float,
    closeTargetCenterX: Float,
    hideTargetCenterX: Float,
    targetCenterY: Float,
    attractionRadiusPx: Float
): FloatingBallService.FloatingBallDropAction? {
    // Both targets share one Y, so only their X centers differ.
    val closeDistance = hypot(
        (centerX - closeTargetCenterX).toDouble(),
        (centerY - targetCenterY).toDouble()
    ).toFloat()
    val hideDistance = hypot(
        (centerX - hideTargetCenterX).toDouble(),
        (centerY - targetCenterY).toDouble()
    ).toFloat()
    // Null means the ball is outside both attraction circles and no drop action applies.
    if (min(closeDistance, hideDistance) > attractionRadiusPx) {
        return null
    }
    // The nearer target wins, and an exact tie goes to close. Example: radius 150 with distances
    // 100 to close and 80 to hide picks hide.
    return if (closeDistance <= hideDistance) {
        FloatingBallService.FloatingBallDropAction.CLOSE_UNTIL_APP_OPEN
    } else {
        FloatingBallService.FloatingBallDropAction.HIDE_UNTIL_NEXT_ALLOWED_APP
    }
}

internal fun shouldAttractFloatingBallToCloseTarget(
    centerX: Float,
    centerY: Float,
    targetCenterX: Float,
    targetCenterY: Float,
    attractionRadiusPx: Float
): Boolean {
    // Same inclusive distance test as the drop check, but against the attraction radius the caller
    // passes.
    val distance = hypot(
        (centerX - targetCenterX).toDouble(),
        (centerY - targetCenterY).toDouble()
    ).toFloat()
    return distance <= attractionRadiusPx
}

internal fun resolveCloseTargetAttractionStrength(
    centerX: Float,
    centerY: Float,
    targetCenterX: Float,
    targetCenterY: Float,
    attractionRadiusPx: Float
): Float {
    val distance = hypot(
        (centerX - targetCenterX).toDouble(),
        (centerY - targetCenterY).toDouble()
    ).toFloat()
    // Falls off linearly from 1 at the target center to 0 at the radius, and stays 0 beyond it.
    // Example: radius 200 and distance 50 give 0.75.
    return (1f - (distance / attractionRadiusPx)).coerceIn(0f, 1f)
}

internal fun resolveCloseTargetActivationProgress(
    centerX: Float,
    centerY: Float,
    targetCenterX: Float,
    targetCenterY: Float,
    attractionRadiusPx: Float
): Float {
    val attractionStrength = resolveCloseTargetAttractionStrength(
        centerX = centerX,
        centerY = centerY,
        targetCenterX = targetCenterX,
        targetCenterY = targetCenterY,
        attractionRadiusPx = attractionRadiusPx
    )
    // Outside the radius the progress is exactly 0 rather than an eased value.
    if (attractionStrength <= 0f) {
        return 0f
    }
    // Dividing by 0.86 lets progress reach 1 once strength hits 0.86, which is within 14 percent
    // of the radius from the center. Example: strength 0.43 scales to 0.5 and eases to 0.875.
    return easeOutCubic((attractionStrength / 0.86f).coerceIn(0f, 1f))
}

internal fun resolveCloseTargetPullProgress(attractionStrength: Float): Float {
    // Output stays between 0.08 and 0.60 however far the ball is. Example: strength 0.5 eases to
    // 0.875, giving 0.08 + 0.455 = 0.535.
    return 0.08f + easeOutCubic(attractionStrength.coerceIn(0f, 1f)) * 0.52f
}

internal fun resolveDefaultFloatingBallPosition(
    screenWidth: Int,
    screenHeight: Int,
    targetSize: Int
): Pair<Int, Int> {
    // Places the ball flush with the right edge, with its center at 65 percent of the height.
    // Example: 1080x2400 and size 120 give x 960 and y 1500.
    val y = (screenHeight * 0.65f).toInt() - (targetSize / 2)
    val x = screenWidth - targetSize
    return x to y
}

// Returns the new dismiss mode and whether the user has left the allowed apps since dismissal.
internal fun resolveFloatingBallDismissModeAfterForegroundChange(
    currentMode: FloatingBallService.FloatingBallDismissMode,
    currentForegroundPackage: String?,
    appPackage: String,
    isAllowedPackage: Boolean,
    hasLeftAllowedAppSinceDismiss: Boolean
): Pair<FloatingBallService.FloatingBallDismissMode, Boolean> {
    // NONE always clears the left-app flag.
    return when (currentMode) {
        FloatingBallService.FloatingBallDismissMode.NONE ->
            FloatingBallService.FloatingBallDismissMode.NONE to false

        FloatingBallService.FloatingBallDismissMode.UNTIL_NEXT_ALLOWED_APP -> {
            when {
                // Any non-allowed foreground marks that the user has left, and the dismissal
                // stays.
                !isAllowedPackage ->
                    FloatingBallService.FloatingBallDismissMode.UNTIL_NEXT_ALLOWED_APP to true
                // The first allowed app after leaving ends the dismissal; an allowed app seen
                // without leaving first keeps it.
                hasLeftAllowedAppSinceDismiss ->
                    FloatingBallService.FloatingBallDismissMode.NONE to false
                else ->
                    FloatingBallService.FloatingBallDismissMode.UNTIL_NEXT_ALLOWED_APP to false
            }
        }

        FloatingBallService.FloatingBallDismissMode.UNTIL_APP_OPEN -> {
            // Only the app's own package ends this mode, and a null foreground never matches. The
            // left-app flag passes through unchanged because isAllowedPackage is not consulted
            // here.
            if (currentForegroundPackage == appPackage) {
                FloatingBallService.FloatingBallDismissMode.NONE to false
            } else {
                FloatingBallService.FloatingBallDismissMode.UNTIL_APP_OPEN to hasLeftAllowedAppSinceDismiss
            }
        }
    }
}

internal fun resolveFloatingBallMaxY(screenHeight: Int, targetHeight: Int): Int {
    // Takes the larger of a flush-bottom position and one centered at 92 percent of the height.
    // Example: height 2400 and ball 120 give max(2280, 2148) = 2280. A ball taller than 16 percent
    // of the screen gets the second value and may hang below the bottom.
    return (screenHeight - targetHeight).coerceAtLeast(
        (screenHeight * 0.92f).toInt() - (targetHeight / 2)
    )
}

internal fun resolveMinimizedFillColor(minimizedAlpha: Float): Int {
    // The alpha fraction is scaled to 0..255 with truncation and clamped; only the RGB channels of
    // the constant are used. Example: 0.5 gives alpha 127.
    return Color.argb(
        (minimizedAlpha * 255).toInt().coerceIn(0, 255),
        Color.red(0xFF444444.toInt()),
        Color.green(0xFF444444.toInt()),
        Color.blue(0xFF444444.toInt())
    )
}

internal fun blendArgbColor(
    startColor: Int,
    endColor: Int,
    fraction: Float
): Int {
    // A fraction outside 0..1 is clamped, so the result never extrapolates past either color.
    val clamped = fraction.coerceIn(0f, 1f)
    fun blendComponent(start: Int, end: Int): Int {
        // Linear per channel, truncated toward zero. Example: 0 to 255 at 0.5 gives 127.
        return (start + ((end - start) * clamped)).toInt()
    }

    // Each channel is unpacked by shift and 0xFF mask, so an opaque color's negative Int still
    // yields 0..255 per channel.
    val alpha = blendComponent(
        startColor ushr 24 and 0xFF,
        endColor ushr 24 and 0xFF
    )
    val red = blendComponent(
        startColor ushr 16 and 0xFF,
        endColor ushr 16 and 0xFF
    )
    val green = blendComponent(
        startColor ushr 8 and 0xFF,
        endColor ushr 8 and 0xFF
    )
    val blue = blendComponent(
        startColor and 0xFF,
        endColor and 0xFF
    )
    // Each blended channel lies between its two inputs, so it stays within 0..255 and repacking
    // needs no extra masking.
    return alpha shl 24 or (red shl 16) or (green shl 8) or blue
}

internal fun liquidOvershootProgress(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    // Linear rise to 1.08 at fraction 0.72, then linear fall back to exactly 1 at fraction 1.
    // Example: 0.36 gives 0.54, and 0.86 gives 1.04.
    return if (clamped < 0.72f) {
        val forward = clamped / 0.72f
        forward * 1.08f
    } else {
        val backward = (clamped - 0.72f) / 0.28f
        1.08f - backward * 0.08f
    }
}

internal fun iosRestoreBounceProgress(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    // Eased rise to a 1.28 peak at fraction 0.78, then eased settle to 1; both pieces meet at the
    // peak, so the curve has no jump.
    return if (clamped < 0.78f) {
        val forward = easeOutCubic(clamped / 0.78f)
        forward * 1.28f
    } else {
        val backward = easeOutCubic((clamped - 0.78f) / 0.22f)
        1.28f - backward * 0.28f
    }
}

internal fun iosEntranceBounceProgress(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    // Same two-piece shape with a 1.16 peak at 0.76. Example: 0.38 scales to 0.5, eases to 0.875
    // and gives 1.015.
    return if (clamped < 0.76f) {
        val forward = easeOutCubic(clamped / 0.76f)
        forward * 1.16f
    } else {
        val backward = easeOutCubic((clamped - 0.76f) / 0.24f)
        1.16f - backward * 0.16f
    }
}

internal fun iosEntranceScaleProgress(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    // Peak of 1.1 at fraction 0.74 before settling to 1.
    return if (clamped < 0.74f) {
        val forward = easeOutCubic(clamped / 0.74f)
        forward * 1.1f
    } else {
        val backward = easeOutCubic((clamped - 0.74f) / 0.26f)
        1.1f - backward * 0.1f
    }
}

internal fun iosRestoreTravelProgress(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    // Peak of 1.08 at fraction 0.8 before settling to 1.
    return if (clamped < 0.8f) {
        val forward = easeOutCubic(clamped / 0.8f)
        forward * 1.08f
    } else {
        val backward = easeOutCubic((clamped - 0.8f) / 0.2f)
        1.08f - backward * 0.08f
    }
}

internal fun easeOutCubic(fraction: Float): Float {
    val clamped = fraction.coerceIn(0f, 1f)
    val inverted = 1f - clamped
    // Computes 1 - (1 - t)^3 on the clamped input; 0.5 gives 0.875, and 0 and 1 map to themselves.
    return 1f - inverted * inverted * inverted
}

internal fun resolveCloseTargetCenterY(
    screenHeight: Int,
    closeTargetSizePx: Int,
    bottomMarginPx: Int
): Float {
    // The center sits the margin plus half the target above the bottom edge. Example: height 2400,
    // size 160 and margin 80 give 2240.
    return screenHeight - bottomMarginPx - closeTargetSizePx / 2f
}

internal fun resolveCloseTargetSlotCenterX(
    screenWidth: Int,
    slotSpacingPx: Float,
    isLeft: Boolean
): Float {
    // The two slots sit symmetrically, each half the spacing from the center. Example: width 1080
    // and spacing 200 give 440 and 640.
    val screenCenterX = screenWidth / 2f
    val slotOffset = if (isLeft) -slotSpacingPx else slotSpacingPx
    return screenCenterX + (slotOffset / 2f)
}

internal fun shouldShowFloatingBallCloseTarget(
    isDragging: Boolean,
    isPreviewLocked: Boolean
): Boolean {
    // Hidden while the preview is locked, even mid-drag.
    return isDragging && !isPreviewLocked
}

internal fun resolveFloatingBallEdgeTargetX(
    currentX: Int,
    screenWidth: Int,
    targetSize: Int
): Int {
    // Snaps to the side holding the ball's center; a center exactly at mid-screen goes left.
    // Example: width 1080 and size 120 snap x 480 to 0 and x 481 to 960.
    val ballCenterX = currentX + targetSize / 2f
    val screenCenterX = screenWidth / 2f
    return if (ballCenterX <= screenCenterX) {
        0
    } else {
        screenWidth - targetSize
    }
}

internal fun resolveFloatingBallEntranceStartX(
    screenWidth: Int,
    targetSize: Int,
    fromLeft: Boolean
): Int {
    // Starts fully off-screen with a 24px gap on the chosen side; targetSize is used only for the
    // left start.
    return if (fromLeft) {
        -targetSize - 24
    } else {
        screenWidth + 24
    }
}

/**
 * Fixed durations in milliseconds for the snap and restore animations.
 */
internal fun resolveSnapAnimationDurationMs(): Long {
    return 460L
}

internal fun resolveRestoreAnimationDurationMs(): Long {
    return 560L
}

// Waits one pass of the main loop, so the ball's window has been added and laid out, then lets
// the visibility rules decide whether it stays shown.
internal suspend fun awaitFloatingBallReady(service: FloatingBallService) {
    // Resumes from a runnable on the service's main handler, so the refresh below runs only after
    // that runnable has executed.
    suspendCancellableCoroutine { continuation ->
        service.mainHandler.post { continuation.resume(Unit) }
    }
    FloatingBallVisibilityManager.requestVisibilityRefresh()
}
