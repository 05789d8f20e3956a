/*
 * Rows, pickers and sheet parts that hold no state of their own. Each shows the values it is given
 * and reports taps or changes through callbacks, so nothing moves on screen until the caller feeds
 * new state back. Paired overloads take either a Material Symbols name or an ImageVector and draw
 * through one private frame, so both keep the same layout. Controls that need permissions take
 * isAllPermissionsGranted and stay disabled until it is true.
 */
package com.drateto.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared rows and cards of the settings screen and the home settings sheets.

@Composable
fun SettingsDivider() {
    // Faint white rule at 8 % alpha with 4 dp above and below, placed between rows inside a group
    // card.
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Color.White.copy(alpha = 0.08f))
}

/**
 * Shared by both SettingsGroupCard overloads, which differ only in the icon slot. Content runs in
 * ColumnScope after an 8 dp gap, so callers can use weight and alignment.
 */
@Composable
private fun SettingsGroupCardFrame(title: String, icon: @Composable () -> Unit, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.CardBackground, modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Spacer(Modifier.width(8.dp))
                Text(title, color = SettingsPrimaryTextColor, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun SettingsGroupCard(title: String, icon: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    SettingsGroupCardFrame(title, { MaterialSymbolIcon(icon, color = Color.PurpleText, size = 20.sp) }, modifier, content)

@Composable
fun SettingsGroupCard(title: String, icon: ImageVector, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    SettingsGroupCardFrame(title, { Icon(icon, null, tint = Color.PurpleText, modifier = Modifier.size(20.dp)) }, modifier, content)

/**
 * The value is hoisted, so the thumb moves only when the caller passes the new value back. The
 * steps value counts stops between the ends; for example, range 0..1 with steps 9 gives 11
 * positions, 0.1 apart.
 */
@Composable
fun SliderSetting(
    title: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    isAllPermissionsGranted: Boolean,
    onValueChange: (Float) -> Unit,
    formatValueDisplay: (Float) -> String,
) {
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = SettingsPrimaryTextColor)
            Text(formatValueDisplay(value), color = SettingsSecondaryTextColor)
        }
        // Disabled until permissions are granted, though the formatted value above still shows.
        Slider(value, onValueChange, enabled = isAllPermissionsGranted, valueRange = valueRange, steps = steps)
    }
}

@Composable
private fun SettingsMenuRowFrame(title: String, subtitle: String, icon: @Composable () -> Unit, trailingTag: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = SettingsPrimaryTextColor)
            // A blank subtitle is left out, so the row shrinks to one line.
            if (subtitle.isNotBlank()) Text(subtitle, color = SettingsSecondaryTextColor, fontSize = 12.sp)
        }
        // The tag shows only when it is non-null and not blank, in the VIP pill colour. The
        // chevron after it always shows.
        if (!trailingTag.isNullOrBlank()) Text(trailingTag, color = HomeVipPillColor, fontSize = 12.sp)
        Icon(Icons.Rounded.ChevronRight, null, tint = SettingsSecondaryTextColor)
    }
}

@Composable
fun SettingsMenuRow(title: String, subtitle: String, iconSymbol: String, onClick: () -> Unit, trailingTag: String? = null) =
    SettingsMenuRowFrame(title, subtitle, { MaterialSymbolIcon(iconSymbol, color = Color.PurpleText, size = 20.sp) }, trailingTag, onClick)

/**
 * This ImageVector variant has no trailing tag.
 */
@Composable
fun SettingsMenuRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) =
    SettingsMenuRowFrame(title, subtitle, { Icon(icon, null, tint = Color.PurpleText, modifier = Modifier.size(20.dp)) }, null, onClick)

@Composable
fun ActionSetting(title: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = SettingsPrimaryTextColor, modifier = Modifier.weight(1f))
        Text(value, color = Color.PurpleText)
        Icon(Icons.Rounded.ChevronRight, null, tint = SettingsSecondaryTextColor)
    }
}

/**
 * Display only: no click handler and no chevron.
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(label, color = SettingsPrimaryTextColor, modifier = Modifier.weight(1f))
        Text(value, color = SettingsSecondaryTextColor)
    }
}

/** A switch row; a locked (VIP-only) row shows a lock and reports taps through onVipLockedClick. */
@Composable
fun SwitchSetting(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    showLock: Boolean = false,
    autoDimWhenDisabled: Boolean = false,
    onVipLockedClick: () -> Unit = {},
    lockModifier: Modifier = Modifier,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row reaches onVipLockedClick only while showLock is true. Dimming to half alpha needs
    // both a disabled switch and autoDimWhenDisabled. Taps on the Switch itself go to
    // onCheckedChange when enabled.
    Row(
        Modifier.fillMaxWidth().alpha(if (!enabled && autoDimWhenDisabled) 0.5f else 1f)
            .clickable(enabled = showLock, onClick = onVipLockedClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = SettingsPrimaryTextColor)
            Text(subtitle, color = SettingsSecondaryTextColor, fontSize = 12.sp)
        }
        if (showLock) Icon(Icons.Rounded.Lock, "会员专享", tint = HomeVipPillColor, modifier = lockModifier.size(18.dp))
        Switch(checked, onCheckedChange, enabled = enabled)
    }
}

@Composable
fun PermissionItem(title: String, isGranted: Boolean, onClick: () -> Unit) {
    // Clickable only while the permission is missing, so a granted row ignores taps.
    Row(Modifier.fillMaxWidth().clickable(enabled = !isGranted, onClick = onClick).padding(vertical = 12.dp)) {
        Text(title, color = SettingsPrimaryTextColor, modifier = Modifier.weight(1f))
        Text(if (isGranted) "已开启" else "去开启", color = if (isGranted) Color(0xFF34C759) else Color.PurpleText)
    }
}

/** A sheet's title row with a close button. */
@Composable
fun HomeSheetHeader(title: String, onClose: () -> Unit) {
    // A Box lets the title stay centred on the full width while the close button sits at the end.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, color = HomeSettingsPrimaryText, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, modifier = Modifier.align(Alignment.Center))
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd)) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = HomeSettingsSecondaryText)
        }
    }
}

@Composable
fun RadioSelectionIndicator(selected: Boolean) {
    // Modifier order matters: the 2 dp ring is drawn on the full 20 dp, then 4 dp padding shrinks
    // the fill to a 12 dp dot shown only when selected.
    Box(
        Modifier.size(20.dp).border(2.dp, if (selected) Color.appPrimaryPurple else SettingsSecondaryTextColor, CircleShape).padding(4.dp)
            .background(if (selected) Color.appPrimaryPurple else Color.Transparent, CircleShape)
    )
}

/** Ball or minimised handle: the two display modes of the floating ball. */
@Composable
fun FloatingBallDisplayModeTabs(currentMode: String, isAllPermissionsGranted: Boolean, onModeChange: (String) -> Unit) {
    val modes = listOf(AppPreferences.FLOATING_BALL_DISPLAY_MODE_BALL to "悬浮球", AppPreferences.FLOATING_BALL_DISPLAY_MODE_MINIMIZED to "贴边小条")
    // An unknown mode gives index -1, which is raised to 0, so the indicator falls back to the
    // first tab.
    TabRow(selectedTabIndex = modes.indexOfFirst { it.first == currentMode }.coerceAtLeast(0), containerColor = Color.Transparent) {
        modes.forEach { (mode, label) ->
            Tab(currentMode == mode, { onModeChange(mode) }, enabled = isAllPermissionsGranted, text = { Text(label) })
        }
    }
}

@Composable
fun ErrorMessageText(message: String, modifier: Modifier = Modifier) {
    // Takes the error colour from the current theme, at 13 sp.
    Text(message, color = MaterialTheme.colorScheme.error, modifier = modifier, fontSize = 13.sp)
}

/** The serif face of the settings header; the platform serif stands in for Noto Serif SC. */
val NotoSerifSc: FontFamily = FontFamily.Serif

/** A bottom sheet listing options; the selected one is marked, tapping one reports its value. */
@Composable
fun ActionSelectionBottomSheet(
    title: String,
    options: List<String>,
    optionValues: List<String>,
    selectedValue: String,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    androidx.compose.material3.ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.SheetBackground) {
        HomeSheetHeader(title, onDismiss)
        options.forEachIndexed { index, label ->
            Row(
                Modifier.fillMaxWidth().clickable { onSelected(optionValues[index]) }.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioSelectionIndicator(optionValues[index] == selectedValue)
                Spacer(Modifier.width(12.dp))
                Text(label, color = SettingsPrimaryTextColor)
            }
        }
        // Bottom space after the last option.
        Spacer(Modifier.height(24.dp))
    }
}
