/*
 * Renders the profile intro block of a memory list item: a bold heading row with an info button,
 * then ProfileIntroText, whose taps on single fields are handled here by field key. Gender, zodiac
 * and mbti only write their key into the shared activeTiledFieldKey state and open nothing here.
 * Birthday opens a platform date picker seeded from the stored value. Every other key goes to
 * onTriggerTextEdit with a title and the current value. Edits leave the class only through
 * callbacks: the birthday path builds copies with contact.copy and hands them to onFieldEdit.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drateto.chat.db.DbContact

/**
 * Holds one contact snapshot plus the callbacks; invoke is a composable called with the enclosing
 * LazyItemScope, so it must run inside a lazy list item.
 */
internal class MemoryTabIntroItem(
    private val contact: DbContact,
    private val themeColor: Long,
    private val context: android.content.Context,
    private val onFieldEdit: (DbContact) -> Unit,
    private val onTriggerTextEdit: (title: String, fieldKey: String, currentValue: String?) -> Unit,
    private val onInfoClick: (tag: String?) -> Unit,
    private val activeTiledFieldKey: MutableState<String>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {

                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "简单介绍",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(4.dp))
                    // The info button always passes the fixed tag "profile" to onInfoClick.
                    IconButton(
                        onClick = { onInfoClick("profile") },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(
                            Icons.Default.Info,
                            contentDescription = "说明",
                            tint = Color.Gray,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }

                // currentValue maps the tapped key to the contact's stored text, and unknown keys
                // get an empty string; the value is only used in the text-edit branch.
                ProfileIntroText(contact, themeColor) { fieldKey: String ->
                    val currentValue: String? = when (fieldKey) {
                        "name" -> contact.name
                        "nickname" -> contact.nickname
                        "gender" -> contact.gender
                        "age" -> contact.age
                        "birthday" -> contact.birthday
                        "city" -> contact.city
                        "zodiac" -> contact.zodiac
                        "mbti" -> contact.mbti
                        "occupation" -> contact.occupation
                        else -> ""
                    }
                    when (fieldKey) {
                        "gender", "zodiac", "mbti" ->
                            activeTiledFieldKey.value = fieldKey
                        "birthday" -> {
                            // Fallback month and day, used when birthday is null, has fewer than
                            // two dash-separated parts, or is not numeric.
                            var month = 10; var day = 24
                            try {
                                val parts = (contact.birthday ?: "").split("-")
                                if (parts.size >= 2) {
                                    // 支持两种格式：YYYY-MM-DD（取月日）和 MM-DD
                                    val parsedMonth = parts[parts.size - 2].toInt()
                                    // Both parts are parsed before either is assigned, so if one
                                    // parse throws, both defaults stay in place. For example,
                                    // "1995-03-07" and "03-07" both yield month 3 and day 7,
                                    // because the last two parts are taken.
                                    val parsedDay = parts[parts.size - 1].toInt()
                                    month = parsedMonth
                                    day = parsedDay
                                }
                            } catch (_: Exception) {}
                            // 设置默认年份（当前年），用户可在 picker 内继续滚动
                            val now = java.util.Calendar.getInstance()
                            val year = now.get(java.util.Calendar.YEAR)
                            // The picker opens on the current year, since the stored value carries
                            // none. Its month is zero-based, hence month - 1 clamped to 0..11 for
                            // the initial selection and m + 1 when formatting. The chosen year y
                            // is discarded, so picking 7 March stores "03-07".
                            android.app.DatePickerDialog(context, { _, y, m, d ->
                                val newValue = String.format(java.util.Locale.US, "%02d-%02d", m + 1, d)
                                val updatedContact = contact.copy(birthday = newValue)
                                val autoZodiac = getZodiacFromBirthday(newValue)
                                // Zodiac is replaced only when getZodiacFromBirthday returns
                                // non-blank text; otherwise the previous zodiac is kept.
                                val finalContact = if (autoZodiac.isNotBlank()) updatedContact.copy(zodiac = autoZodiac) else updatedContact
                                onFieldEdit(finalContact)
                            }, year, (month - 1).coerceIn(0, 11), day).show()
                        }
                        else -> {
                            // Keys without a dedicated title, including unknown ones, fall back to
                            // the generic edit title.
                            val title = when (fieldKey) {
                                "name" -> "编辑姓名"; "nickname" -> "编辑其他称呼"
                                "age" -> "编辑年龄"; "city" -> "编辑城市"
                                "occupation" -> "编辑职业"; else -> "编辑信息"
                            }
                            onTriggerTextEdit(title, fieldKey, currentValue)
                        }
                    }
                }
            }
        }
    }
}
