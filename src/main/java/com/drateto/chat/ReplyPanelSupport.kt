package com.drateto.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

internal object ReplyPanelStrings {
    const val CLOSE_ICON = "✕"
}

internal object ReplyPanelTypography {
    val CLOSE_TEXT_SIZE = 16.sp
}

private fun mainActivityIntent(activity: Activity, extra: String) =
    Intent(activity, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra(extra, true)

/** Opens the main screen with its login sheet. */
internal fun buildLoginIntent(activity: Activity): Intent = mainActivityIntent(activity, MainActivity.EXTRA_OPEN_LOGIN_SHEET)

/** Opens the main screen with its membership sheet. */
internal fun buildMembershipUpsellIntent(activity: Activity): Intent =
    mainActivityIntent(activity, MainActivity.EXTRA_OPEN_MEMBERSHIP_SHEET)

/**
 * Copies a reply; with "replace punctuation with space" on, Chinese punctuation becomes spaces.
 * Returns false when the clipboard can't be had.
 */
internal fun copyTextToClipboard(context: Context, text: String): Boolean {
    val replace = runBlocking { AppPreferences(context).replacePunctuationWithSpace.first() }
    val finalText = if (replace) text.replace(Regex("[，。！？；、,.!?;]+"), " ").trim() else text
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
    clipboard.setPrimaryClip(ClipData.newPlainText("reply", finalText))
    return true
}
