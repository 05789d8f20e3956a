/*
 * Lays out the history card body as a column holding a time-range tab that opens a dropdown, a bar
 * chart of the unified history, and a toolbar that animates between normal and management mode.
 * All state is hoisted, so the caller owns every MutableState and this code only reads and writes
 * them. The tab and the menu share showTimeRangeDropdown, the menu items and the chart both
 * receive selectedBarIndex, and the chart redraws from timeRange. The toolbar is built by
 * ManagementBarContent from the saved-before-management values and is then invoked with the
 * AnimatedContent scope and the target mode.
 */
package com.drateto.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 历史记录卡片的内容，包括时间过滤、柱状图和工具栏。
 */
@Composable
internal fun LazyItemScope.HomeHistoryItemContent(
    showTimeRangeDropdown: MutableState<Boolean>,
    timeRange: MutableState<String>,
    selectedBarIndex: MutableState<Int?>,
    unifiedHistory: MutableState<List<UnifiedHistoryRecord>>,
    managementMode: MutableState<Boolean>,
    savedTimeRangeBeforeManagement: MutableState<String>,
    savedBarIndexBeforeManagement: MutableState<Int?>,
    searchQuery: MutableState<String>,
    filteredHistory: List<UnifiedHistoryRecord>,
    showDeleteConfirmDialog: MutableState<Boolean>,
    exitManagementMode: () -> Unit,
    selectedRecordIds: MutableState<Set<Long>>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp) // 增加间距
    ) {
        // 时间过滤（下拉菜单）
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.padding(vertical = 2.dp) // 增加上下间距
        ) {
            // Tapping the tab only raises showTimeRangeDropdown, and because the DropdownMenu
            // below reads that flag, the menu expands anchored to this Box.
            WavyUnderlineTab(
                timeRange.value,
                true,
                { showTimeRangeDropdown.value = true }
            )
            // Tapping outside the menu clears the same flag, which collapses it.
            DropdownMenu(
                expanded = showTimeRangeDropdown.value,
                onDismissRequest = { showTimeRangeDropdown.value = false },
                modifier = Modifier.background(ContactsCardBg)
            ) {
                // The items receive the range, the bar selection and the open flag, so a choice
                // there can update all three.
                TimeRangeMenuItems(
                    timeRange = timeRange,
                    selectedBarIndex = selectedBarIndex,
                    showTimeRangeDropdown = showTimeRangeDropdown
                )
            }
        }

        // 柱状图（主界面）
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), // 增加上下间距
            contentAlignment = Alignment.TopStart
        ) {
            // Tapping a bar toggles the selection: with bar 3 selected, tapping 3 again sets null
            // (no selection), while tapping 5 selects 5.
            InteractiveMiniBarChart(
                data = unifiedHistory.value,
                timeRange = timeRange.value,
                selectedDayIndex = selectedBarIndex.value,
                onDaySelected = { index ->
                    selectedBarIndex.value = if (selectedBarIndex.value == index) null else index
                }
            )
        }

        // 工具栏区域
        AnimatedContent(
            targetState = managementMode.value,
            transitionSpec = {
                if (targetState) {
                    // On entering management mode, the new toolbar slides in from the right edge
                    // (offset +width) while the old one slides off to the left, and both fade.
                    slideInHorizontally { width -> width } + fadeIn() togetherWith
                            slideOutHorizontally { width -> -width } + fadeOut()
                } else {
                    // Leaving management mode mirrors that motion, so the normal toolbar returns
                    // from the left and the management bar exits to the right.
                    slideInHorizontally { width -> -width } + fadeIn() togetherWith
                            slideOutHorizontally { width -> width } + fadeOut()
                }
            },
            label = "ToolbarAnimation"
        ) { selectionMode ->
            ManagementBarContent(
                savedTimeRange = savedTimeRangeBeforeManagement,
                timeRange = timeRange,
                savedBarIndex = savedBarIndexBeforeManagement,
                selectedBarIndex = selectedBarIndex,
                managementMode = managementMode,
                searchQuery = searchQuery,
                filteredHistory = filteredHistory,
                showDeleteConfirmDialog = showDeleteConfirmDialog,
                exitManagementMode = exitManagementMode,
                selectedRecordIds = selectedRecordIds
            )(this, selectionMode)
        }
    }
}
