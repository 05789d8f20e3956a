/*
 * Row-scoped slot lambda that renders one fixed text label and is created once at top level.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReplyPanelActivityLambda1: @Composable RowScope.() -> Unit = {
    Text("\u53bb\u6fc0\u6d3b")
}
