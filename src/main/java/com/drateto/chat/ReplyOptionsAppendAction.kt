/*
 * Appends three null placeholder options, 100 ms apart. Then, for an append start event, it
 * animates the list to the last item.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReplyOptionsAppendAction(
    private val options: SnapshotStateList<OptionModel?>,
    private val event: ReplyEvent,
    private val listState: LazyListState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        repeat(3) {
            options.add(null)
            // There is no delay after the third add, so the scroll follows at once.
            if (it < 2) delay(100)
        }
        // The event must be a ReplyEvent.Start, or the cast throws.
        if ((event as ReplyEvent.Start).isAppend && options.isNotEmpty()) {
            listState.animateScrollToItem(options.size - 1)
        }
    }
}
