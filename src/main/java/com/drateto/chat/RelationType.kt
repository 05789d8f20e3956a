/*
 * Enumerates relationship stages, each carrying a display label, description, color and filled
 * Material icon, with companion lookups by label.
 */
package com.drateto.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

enum class RelationType(val label: String, val description: String, val color: Color, val icon: ImageVector) {
    CRUSH("接触期", "刚认识不久，想要拉近关系", Color(0xFF9C27B0), Icons.Filled.VolunteerActivism),
    FLIRTING("暧昧期", "互有好感，但未正式确立关系", Color(0xFFE91E63), Icons.Filled.MonitorHeart),
    PARTNER("热恋期", "正式交往中，甜蜜互动", Color(0xFFF44336), Icons.Filled.Favorite),
    COMPLICATED("挽回期", "关系破裂或冷淡，试图挽回", Color(0xFF2196F3), Icons.Filled.HeartBroken),
    NPC("路人", "适合非恋爱关系的各种关系，例如朋友家人同事等", Color(0xFF9E9E9E), Icons.Filled.Groups);

    companion object {
        /**
         * Needs an exact label match; any unknown or empty label falls back to NPC, so
         * fromLabel("x") returns NPC.
         */
        fun fromLabel(label: String): RelationType {
            return entries.find { it.label == label } ?: NPC
        }
        fun getColorFor(label: String): Color {
            // Unlike fromLabel, an unmatched label yields its own fallback color rather than NPC's
            // color.
            return entries.find { it.label == label }?.color ?: Color(0xFFD81B60)
        }
    }
}
