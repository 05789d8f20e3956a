/*
 * Draws icons as text in the Material Symbols Rounded variable font, where the font's ligatures
 * turn a symbol name such as "check" into its glyph. The string overload builds a font family with
 * the chosen fill, weight, grade and optical size axes and renders the name with a Text. The
 * ImageVector overload converts the vector's name to a symbol name with mapImageVectorToSymbol and
 * then delegates to the string overload.
 */
package com.drateto.chat

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Font family without variation settings, so the font's own default axis values apply wherever it
 * is used.
 */
val MaterialSymbolsRoundedFontFamily = FontFamily(
    Font(R.font.material_symbols_rounded)
)

/**
 * The symbol string must be a ligature name the font knows; other text renders as plain letters in
 * this font.
 */
@Composable
fun MaterialSymbolIcon(
    symbol: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    color: Color = LocalContentColor.current,
    size: TextUnit = 24.sp,
    fill: Float = 0f,
    weight: Int = 400,
    grade: Int = 0,
    opticalSize: Float = 24f,
) {
    // Rebuilt on each call so every icon can carry its own axis values: FILL 0f gives the outline
    // style and 1f the filled one, weight 400 is regular, GRAD 0 is the neutral grade, and opsz is
    // the optical size the glyph is drawn for.
    val fontFamily = FontFamily(
        Font(
            resId = R.font.material_symbols_rounded,
            variationSettings = FontVariation.Settings(
                FontVariation.Setting("FILL", fill),
                FontVariation.weight(weight),
                FontVariation.Setting("GRAD", grade.toFloat()),
                FontVariation.Setting("opsz", opticalSize),
            )
        )
    )

    // A description is attached only when one is given; with null, no description is added and the
    // node keeps only what Text itself exposes.
    val finalModifier = if (contentDescription != null) {
        modifier.semantics { this.contentDescription = contentDescription }
    } else {
        modifier
    }

    // Center alignment keeps the glyph centred when the modifier makes the text wider than the
    // glyph.
    Text(
        text = symbol,
        modifier = finalModifier,
        color = color,
        fontSize = size,
        fontFamily = fontFamily,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun MaterialSymbolIcon(
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    color: Color = LocalContentColor.current,
    size: TextUnit = 24.sp,
    fill: Float = 0f,
    weight: Int = 400,
    grade: Int = 0,
    opticalSize: Float = 24f,
) {
    // All styling passes through unchanged; only the vector is replaced by its mapped symbol name.
    MaterialSymbolIcon(
        symbol = mapImageVectorToSymbol(imageVector),
        modifier = modifier,
        contentDescription = contentDescription,
        color = color,
        size = size,
        fill = fill,
        weight = weight,
        grade = grade,
        opticalSize = opticalSize,
    )
}

// Matches by case-insensitive substring; order matters (e.g. "CheckCircle" before "Check").
fun mapImageVectorToSymbol(imageVector: ImageVector): String {
    // Keeps only the part after the last dot, so a name like "Filled.CheckCircle" becomes
    // "CheckCircle"; a name without a dot is used whole.
    val name = imageVector.name.substringAfterLast('.')
    return when {
        name.contains("Face", ignoreCase = true) -> "face"
        name.contains("BubbleChart", ignoreCase = true) -> "bubble_chart"
        name.contains("AdminPanelSettings", ignoreCase = true) -> "admin_panel_settings"
        name.contains("Info", ignoreCase = true) -> "info"
        name.contains("Code", ignoreCase = true) -> "code"
        name.contains("Close", ignoreCase = true) -> "close"
        name.contains("ArrowBack", ignoreCase = true) -> "arrow_back"
        name.contains("ArrowForward", ignoreCase = true) -> "arrow_forward"
        name.contains("CheckCircle", ignoreCase = true) -> "check_circle"
        name.contains("Check", ignoreCase = true) -> "check"
        name.contains("Search", ignoreCase = true) -> "search"
        name.contains("DeleteSweep", ignoreCase = true) -> "delete_sweep"
        name.contains("Delete", ignoreCase = true) -> "delete"
        name.contains("Settings", ignoreCase = true) -> "settings"
        name.contains("Person", ignoreCase = true) -> "person"
        // "People" maps to a differently named symbol, "group", not to a lowercased copy of
        // itself.
        name.contains("People", ignoreCase = true) -> "group"
        name.contains("Star", ignoreCase = true) -> "star"
        name.contains("SupportAgent", ignoreCase = true) -> "support_agent"
        name.contains("Description", ignoreCase = true) -> "description"
        name.contains("TouchApp", ignoreCase = true) -> "touch_app"
        name.contains("ChatBubble", ignoreCase = true) -> "chat_bubble"
        name.contains("Mail", ignoreCase = true) -> "mail"
        name.contains("Logout", ignoreCase = true) -> "logout"
        // Either name gives the same symbol, so both right-arrow variants draw "chevron_right".
        name.contains("KeyboardArrowRight", ignoreCase = true) ||
            name.contains("ChevronRight", ignoreCase = true) -> "chevron_right"
        name.contains("AccountCircle", ignoreCase = true) -> "account_circle"
        name.contains("ExpandMore", ignoreCase = true) -> "expand_more"
        name.contains("ExpandLess", ignoreCase = true) -> "expand_less"
        name.contains("MoreVert", ignoreCase = true) -> "more_vert"
        name.contains("MoreHoriz", ignoreCase = true) -> "more_horiz"
        name.contains("Add", ignoreCase = true) -> "add"
        name.contains("Tune", ignoreCase = true) -> "tune"
        name.contains("Notifications", ignoreCase = true) -> "notifications"
        name.contains("ContentCopy", ignoreCase = true) -> "content_copy"
        else -> name.lowercase()
    }
}
