/*
 * Handles taps on notification action buttons. It reads an action type and a notification id from
 * the launching intent and dismisses that notification. It then either copies the supplied text to
 * the clipboard and closes at once, or shows a Compose dialog for picking a new reminder time. A
 * chosen time is saved to the database and the reminder is rescheduled on an IO coroutine, after
 * which a toast is shown and the activity finishes on the main thread. A missing or unknown action
 * type just finishes.
 */
package com.drateto.chat

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationActionActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionType = intent?.getStringExtra("EXTRA_ACTION_TYPE")
        // -1 marks "no id" both when the extra is absent and when the intent is null, so the
        // cancel below is skipped in either case.
        val notificationId = intent?.getIntExtra("EXTRA_NOTIFICATION_ID", -1) ?: -1

        if (notificationId != -1) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(notificationId)
        }

        if (actionType == "COPY") {
            val text = intent?.getStringExtra("EXTRA_COPY_TEXT") ?: ""
            // Blank or missing text skips the clipboard write and the toast, but the activity
            // still finishes after this block.
            if (text.isNotBlank()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("互动消息", text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "已复制互动消息", Toast.LENGTH_SHORT).show()
            }
            finish()
        } else if (actionType == "RESCHEDULE") {
            // A missing hook id becomes an empty string, which is still passed to the database
            // update and the scheduler.
            val hookId = intent?.getStringExtra("EXTRA_HOOK_ID") ?: ""
            val hookContent = intent?.getStringExtra("EXTRA_HOOK_CONTENT") ?: "互动提醒"
            val contactName = intent?.getStringExtra("EXTRA_CONTACT_NAME") ?: "联系人"

            setContent {
                // remember keeps the computed options across recompositions, so they are
                // calculated once while this composition is active.
                val options = remember {
                    calculateRescheduleOptions()
                }
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    RescheduleTimeDialog(
                        contactName = contactName,
                        hookContent = hookContent,
                        options = options,
                        onSelectOption = { option ->
                            lifecycleScope.launch(Dispatchers.IO) {
                                val db = DatabaseHelper.getInstance(this@NotificationActionActivity)
                                // The stored trigger time and the scheduled reminder both take
                                // option.targetTimeString, so the two stay in step.
                                db.updateHookTriggerTime(hookId, option.targetTimeString)
                                NotificationHelper.scheduleHookReminder(
                                    this@NotificationActionActivity,
                                    hookId,
                                    contactName,
                                    hookContent,
                                    option.targetTimeString
                                )
                                // The toast and finish() run on the main thread, so the coroutine
                                // switches back from the IO dispatcher first.
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(this@NotificationActionActivity, "已重新预约提醒：${option.label}", Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                            }
                        },
                        onDismiss = {
                            finish()
                        }
                    )
                }
            }
        } else {
            finish()
        }
    }
}
