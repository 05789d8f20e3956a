/*
 * One reschedule choice: a row label plus its target time in two forms.
 */
package com.drateto.chat

data class RescheduleTimeOption(
  val label: String,
  val targetTimeString: String,
  val targetMs: Long,
)
