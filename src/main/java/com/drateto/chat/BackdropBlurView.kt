/*
 * Copies another view's drawing into this view, shifted by the two views' screen positions, and on
 * Android 12 and later blurs that copy with a RenderEffect to give a frosted backdrop.
 * setupTargetView chooses the target and radius. A pre-draw listener on the target's view tree
 * then invalidates this view before each frame, so the copy follows the target's changes. The
 * listener is added on attach and removed on detach or when the target changes, and onDraw uses a
 * flag to skip nested calls.
 */
package com.drateto.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

class BackdropBlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var targetView: View? = null
    private var blurRadius = 35f
    private val preDrawListener: ViewTreeObserver.OnPreDrawListener

    // Guards against re-entrant drawing when the target's draw reaches this view again
    private var isRendering = false

    init {
        // Invalidates only while a target is set and this view is shown; returning true lets the
        // pending frame proceed.
        preDrawListener = ViewTreeObserver.OnPreDrawListener {
            if (targetView != null && isShown) {
                invalidate()
            }
            true
        }
    }

    fun setupTargetView(target: View?, radius: Float = 35f) {
        // Passing the same target returns here, so the radius, listener and effect stay as they
        // are.
        if (targetView == target) return
        unregisterListener()
        targetView = target
        blurRadius = radius
        // If the view is not yet attached, onAttachedToWindow registers the listener later.
        if (isAttachedToWindow) registerListener()
        updateRenderEffect()
        invalidate()
    }

    private fun updateRenderEffect() {
        // Below API 31 no effect is set, so the copied target is drawn without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (blurRadius > 0f) {
                val effect = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                setRenderEffect(effect)
            } else {
                setRenderEffect(null)
            }
        }
    }

    private fun registerListener() {
        targetView?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
    }

    private fun unregisterListener() {
        targetView?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerListener()
        updateRenderEffect()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterListener()
    }

    override fun onDraw(canvas: Canvas) {
        val target = targetView
        if (target == null) {
            super.onDraw(canvas)
            return
        }

        if (isRendering) return
        isRendering = true

        val saveCount = canvas.save()
        try {
            val targetLoc = IntArray(2)
            val selfLoc = IntArray(2)
            target.getLocationOnScreen(targetLoc)
            getLocationOnScreen(selfLoc)

            // For example, a target at screen x=0 and this view at x=100 give a shift of -100, so
            // the target's pixels line up behind this view.
            canvas.translate(
                (targetLoc[0] - selfLoc[0]).toFloat(),
                (targetLoc[1] - selfLoc[1]).toFloat()
            )

            target.draw(canvas)
        } catch (e: Exception) {
            // Skip this frame if the target cannot be drawn
        } finally {
            canvas.restoreToCount(saveCount)
            isRendering = false
        }
    }
}
