/*
 * Shows the membership upgrade card as a lazy list item, and a click sets the flag that opens the
 * membership sheet.
 */
package com.drateto.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.MembershipItem(
  showMembershipSheet: MutableState<Boolean>,
) {
  MembershipUpgradeCard(
    onClick = { showMembershipSheet.value = true }
  )
}
