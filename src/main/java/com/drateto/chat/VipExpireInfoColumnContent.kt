/*
 * Shows an expiry-date card: a small label above the expiry time, written as a full Chinese-style
 * date, in a full-width padded column with 8 dp between the lines. formatMembershipFullDate does
 * the date formatting and is visible outside this file.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun VipExpireInfoColumnContent(expireTime: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "到期时间",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // SimpleDateFormat uses the device's default time zone, so an instant near midnight can
        // show a different day depending on where the device is.
        Text(
            text = formatMembershipFullDate(expireTime),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/** An expiry time (epoch ms) as a full date, for example 2026年12月16日. */
internal fun formatMembershipFullDate(expireTime: Long): String =
    java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.CHINA).format(java.util.Date(expireTime))
