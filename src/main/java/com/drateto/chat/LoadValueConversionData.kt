package com.drateto.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.MemoryWallItem
import com.drateto.chat.db.ValueConversionStats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads from the database on the caller's dispatcher, then publishes the results on the main thread.
internal suspend fun loadValueConversionData(
    context: Context,
    statsState: MutableState<ValueConversionStats>,
    rawItemsState: MutableState<List<MemoryWallItem>>,
) {
    // Both queries finish before any state changes.
    val dbHelper = DatabaseHelper.getInstance(context)
    val stats = dbHelper.getExpiredValueConversionStats()
    val map = dbHelper.getRealMemoryWallItems()
    // Both states are assigned in one non-suspending main-thread block, so no frame shows new
    // stats with old items.
    withContext(Dispatchers.Main) {
        statsState.value = stats
        rawItemsState.value = map
    }
}
