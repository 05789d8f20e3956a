/*
 * A downward pull on the reply list becomes a panel resize instead of a list scroll, but only
 * while the panel is expanded and the list is at its top. Pre-scroll marks a drag and writes a
 * rubber-banded height into the height state. Pre-fling and post-fling then hand the drag to the
 * settle callback.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class ReplyListNestedScrollConnection(
    private val listState: LazyListState,
    private val panelHeightPx: Float,
    private val applyRubberBand: (Float) -> Float,
    private val collapsedPanelHeightPx: Float,
    private val expandedPanelHeightPx: Float,
    private val panelState: MutableState<PanelState>,
    private val isDraggingPanel: MutableState<Boolean>,
    private val dragStartHeightPx: MutableFloatState,
    private val dragStartState: MutableState<PanelState>,
    private val panelHeightPxState: MutableFloatState,
    private val settlePanelDrag: (Float, PanelState, Boolean) -> Unit
) : NestedScrollConnection {
    
    /**
     * The list counts as at its top only when the first item is visible with no scroll offset.
     */
    private fun isReplyListAtTop(): Boolean {
        return listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (panelState.value != PanelState.Expanded) return Offset.Zero
        if (available.y <= 0f) return Offset.Zero
        if (!isReplyListAtTop()) return Offset.Zero

        // Only the first qualifying event of a gesture records the start snapshot. Later events
        // keep that snapshot.
        if (!isDraggingPanel.value) {
            isDraggingPanel.value = true
            dragStartHeightPx.floatValue = panelHeightPx
            dragStartState.value = PanelState.Expanded
        }
        // The panel may be pulled slightly below its collapsed height before settling.
        val newHeight = applyRubberBand(panelHeightPx - available.y)
            .coerceAtLeast(collapsedPanelHeightPx * 0.82f)
        panelHeightPxState.floatValue = newHeight
        // Consumes the pull minus any overshoot beyond the collapsed–expanded bounds. Example:
        // height 1000, bounds 400–1000, pull 100. If applyRubberBand returns 900, the code
        // consumes 1000 − 900 = 100.
        return Offset(0f, panelHeightPx - newHeight.coerceIn(collapsedPanelHeightPx, expandedPanelHeightPx))
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (panelState.value != PanelState.Expanded) return Velocity.Zero
        if (available.y <= 0f) return Velocity.Zero
        if (!isReplyListAtTop()) return Velocity.Zero

        if (!isDraggingPanel.value) {
            isDraggingPanel.value = true
            dragStartHeightPx.floatValue = panelHeightPx
            dragStartState.value = PanelState.Expanded
        }
        // A positive y means a downward fling. It goes to the settle callback and is fully
        // consumed, so the list itself does not fling.
        settlePanelDrag(available.y, PanelState.Expanded, false)
        return available
    }

    /**
     * Settles with zero velocity when a drag is still marked, which covers pulls that ended
     * without a qualifying pre-fling.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        if (isDraggingPanel.value) {
            settlePanelDrag(0f, PanelState.Expanded, false)
        }
        return Velocity.Zero
    }
}
