/*
 * Shows a modal dialog titled with the contact's name, a two-line preview of hookContent and one
 * tappable row per option. Tapping a row passes that option to onSelectOption. A back press or a
 * tap outside the dialog calls onDismiss. Nothing here closes the dialog after a selection, so the
 * caller must stop showing it.
 */
package com.drateto.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.text.isBlank

@Composable
fun RescheduleTimeDialog(
  contactName: String,
  hookContent: String,
  options: List<RescheduleTimeOption>,
  onSelectOption: (RescheduleTimeOption) -> Unit,
  onDismiss: () -> Unit,
) {
  Dialog(onDismissRequest = onDismiss) {
    Surface(
      modifier = Modifier.padding(16.dp).fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color = Color(0xFF222224),
    ) {
      Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // isBlank treats empty and whitespace-only names alike, so a name of " " also gets the
        // fixed fallback label.
        val targetName = if (contactName.isBlank()) "联系人" else contactName
        Text(
          text = "重新安排与${targetName}的互动提醒",
          color = Color.White,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Long hook text is cut to two lines with an ellipsis, which keeps the dialog's height
        // bounded.
        Text(
          text = hookContent,
          color = Color(0xFFA1A1AA),
          fontSize = 13.sp,
          textAlign = TextAlign.Center,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Dividers go only between rows: with three options, indexes 1 and 2 each add one, giving
        // two. An empty list shows no rows at all.
        options.forEachIndexed { index, option ->
          if (index > 0) {
            HorizontalDivider(
              modifier = Modifier.padding(vertical = 2.dp),
              thickness = 0.5.dp,
              color = Color(0xFF333336),
            )
          }
          // clickable comes before padding, so the whole padded full-width row takes taps, not
          // just the glyphs.
          Text(
            text = option.label,
            modifier =
              Modifier.fillMaxWidth()
                .clickable { onSelectOption(option) }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            color = Color(0xFFE4E4E7),
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Start,
          )
        }
      }
    }
  }
}
