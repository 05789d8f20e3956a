/*
 * Renders the developer section of the settings screen: choosing between the online API and custom
 * base URLs, managing the custom URL list, a one-tap connection to a LAN debug server, buttons
 * that reset or seed test data, and buttons that schedule delayed test notifications. Every
 * setting shown here comes in as a parameter, and every change is written through `appPreferences`
 * in a coroutine launched on the caller's `scope`. Nothing on screen changes by itself; it updates
 * only after the caller observes the new preference values and recomposes with them. The two text
 * inputs are hoisted too: their values come in as parameters and edits go back out through the
 * change callbacks.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared on `ColumnScope` so callers place it inside their own `Column`; the parameters are
 * read-only snapshots of preference state, so a tap only shows as selected after the caller passes
 * the updated mode or URL back in.
 */
@Composable
internal fun ColumnScope.DeveloperSettingsColumn(
    scope: CoroutineScope,
    appPreferences: AppPreferences,
    context: Context,
    apiBaseUrlMode: Int,
    customApiBaseUrls: List<String>,
    customApiBaseUrl: String,
    newApiBaseUrl: String,
    onNewApiBaseUrlChange: (String) -> Unit,
    localhostOctet: String,
    onLocalhostOctetChange: (String) -> Unit,
) {
    Text(
        text = "接口环境",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(8.dp))
    // 0 = 线上环境, 1 = 自定义地址
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The radio button and its label both write mode 0, so tapping either one selects the
        // online environment.
        RadioButton(
            selected = apiBaseUrlMode == 0,
            onClick = { scope.launch { appPreferences.setApiBaseUrlMode(0) } },
            colors = RadioButtonDefaults.colors(
                selectedColor = MaterialTheme.colorScheme.primary,
                unselectedColor = HomeSettingsSecondaryText,
            ),
        )
        Text(
            text = "线上环境",
            modifier = Modifier.clickable {
                scope.launch { appPreferences.setApiBaseUrlMode(0) }
            },
            color = HomeSettingsPrimaryText,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Mirrors the row above for mode 1; any mode value other than 0 or 1 leaves both buttons
        // unselected.
        RadioButton(
            selected = apiBaseUrlMode == 1,
            onClick = { scope.launch { appPreferences.setApiBaseUrlMode(1) } },
            colors = RadioButtonDefaults.colors(
                selectedColor = MaterialTheme.colorScheme.primary,
                unselectedColor = HomeSettingsSecondaryText,
            ),
        )
        Text(
            text = "自定义地址",
            modifier = Modifier.clickable {
                scope.launch { appPreferences.setApiBaseUrlMode(1) }
            },
            color = HomeSettingsPrimaryText,
        )
    }
    // The custom-URL list, the input field and the add button exist only in mode 1; switching back
    // to mode 0 hides them but does not remove the saved URLs.
    if (apiBaseUrlMode == 1) {
        if (customApiBaseUrls.isNotEmpty()) {
            SettingsDivider()
            customApiBaseUrls.forEachIndexed { index, url ->
                val selected = url == customApiBaseUrl
                // The third positional argument is the row's select action; it stores this URL as
                // the active custom base URL.
                DeveloperUrlRow(
                    url,
                    selected,
                    { scope.launch { appPreferences.setCustomApiBaseUrl(url) } },
                    onRemove = { scope.launch { appPreferences.removeCustomApiBaseUrl(url) } },
                )
                // Dividers go only between rows. With three URLs you get a divider before row 0,
                // one after rows 0 and 1, none after row 2, and then the divider at the next step
                // before the input field.
                if (index != customApiBaseUrls.lastIndex) {
                    SettingsDivider()
                }
            }
        }
        SettingsDivider()
        OutlinedTextField(
            value = newApiBaseUrl,
            onValueChange = onNewApiBaseUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新地址") },
            placeholder = { Text("http://") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = HomeSettingsPrimaryText,
                unfocusedTextColor = HomeSettingsPrimaryText,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = Color(0x3DFFFFFF),
                focusedLabelColor = MaterialTheme.colorScheme.primary,
                unfocusedLabelColor = HomeSettingsSecondaryText,
            ),
        )
        Spacer(Modifier.height(10.dp))
        // Disabled while the field is empty or whitespace only; the text is passed to
        // `addCustomApiBaseUrl` exactly as typed, and this code does not clear the field
        // afterwards.
        androidx.compose.material3.Button(
            onClick = { scope.launch { appPreferences.addCustomApiBaseUrl(newApiBaseUrl) } },
            enabled = newApiBaseUrl.isNotBlank(),
        ) {
            Text("添加自定义地址")
        }
    }
    SettingsDivider()
    Text(
        text = "Localhost 调试配置",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the last IPv4 octet is editable; the rest of the address and the port are fixed
        // text around the input field.
        Text(
            text = "http://192.168.1.",
            color = HomeSettingsPrimaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        OutlinedTextField(
            value = localhostOctet,
            onValueChange = { newVal ->
                if (newVal.length <= 3 && newVal.all { it.isDigit() }) {
                    onLocalhostOctetChange(newVal)
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            placeholder = { Text("1") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = HomeSettingsPrimaryText,
                unfocusedTextColor = HomeSettingsPrimaryText,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = Color(0x3DFFFFFF),
            ),
        )
        Text(
            text = ":8788",
            color = HomeSettingsPrimaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        androidx.compose.material3.Button(
            onClick = {
                val octet = localhostOctet.ifBlank { "1" }
                val url = "http://192.168.1.$octet:8788"
                scope.launch {
                    appPreferences.addCustomApiBaseUrl(url)
                    appPreferences.setCustomApiBaseUrl(url)
                    appPreferences.setApiBaseUrlMode(1)
                }
            },
            enabled = localhostOctet.isNotBlank(),
        ) {
            Text("连接")
        }
    }
    SettingsDivider()
    // 测试数据
    Text(
        text = "测试数据",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(8.dp))
    // The database work runs on `Dispatchers.IO` and uses the application context cast to
    // `Application`. The toast is then shown back on the main thread, since `Toast` needs a thread
    // with a looper.
    androidx.compose.material3.Button(
        onClick = {
            scope.launch(Dispatchers.IO) {
                AppDatabase.clearAllTestReminders(context.applicationContext as android.app.Application)
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(context, "已清空所有任务与提醒", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
        ),
    ) {
        Text("清空所有测试任务/提醒")
    }
    Spacer(Modifier.height(8.dp))
    // Same IO-then-main pattern as the clear button; the toast says a test task named for a
    // 5-second interval was inserted.
    androidx.compose.material3.Button(
        onClick = {
            scope.launch(Dispatchers.IO) {
                AppDatabase.insertTestPeriodicReminder(
                    context.applicationContext as android.app.Application,
                )
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(
                        context,
                        "已插入测试任务“每5秒来点惊喜”",
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondary,
        ),
    ) {
        Text("重新插入测试任务")
    }
    Spacer(Modifier.height(12.dp))
    Text(
        text = "测试互动提醒后台通知（延迟触发）",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Spacer(Modifier.height(8.dp))
    // Each button passes a delay in seconds (15, 30, 60, 300 or 600) plus a matching label to
    // `NotificationHelper.createTestHookReminder`. The call is made directly in the click handler
    // rather than in a coroutine. Equal weights split the row width evenly, and the 1 dp
    // horizontal padding with `maxLines = 1` keeps each label on one line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = { NotificationHelper.createTestHookReminder(context, 15L, "15秒") },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp),
        ) { Text(text = "15秒", maxLines = 1) }
        OutlinedButton(
            onClick = { NotificationHelper.createTestHookReminder(context, 30L, "30秒") },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp),
        ) { Text(text = "30秒", maxLines = 1) }
        OutlinedButton(
            onClick = { NotificationHelper.createTestHookReminder(context, 60L, "1分钟") },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp),
        ) { Text(text = "1分钟", maxLines = 1) }
        OutlinedButton(
            onClick = { NotificationHelper.createTestHookReminder(context, 300L, "5分钟") },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp),
        ) { Text(text = "5分钟", maxLines = 1) }
        OutlinedButton(
            onClick = { NotificationHelper.createTestHookReminder(context, 600L, "10分钟") },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp),
        ) { Text(text = "10分钟", maxLines = 1) }
    }
}
