/*
 * Animates the lazy list to its final option, at index options.size minus one.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun scrollOptionsToLastA(listState: LazyListState, options: SnapshotStateList<OptionModel?>) {
    listState.animateScrollToItem(options.size - 1)
}
