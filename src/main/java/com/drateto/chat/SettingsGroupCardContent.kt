/*
 * Builds the developer part of a settings card with Jetpack Compose. It offers an API environment
 * picker, a list of custom server addresses with a field to add one, a builder for a LAN debug
 * address, buttons that add test data and buttons that fire delayed test notifications.
 * SettingsGroupCardContent gets a coroutine scope, AppPreferences, an Android Context and state
 * holders from its caller. invoke reads those states while composing, so any change to them
 * recomposes the section. Preference changes are always launched as coroutines on the given scope,
 * and the two test-data actions run on Dispatchers.IO. The only values written directly are the
 * two draft text fields held in MutableState.
 */
package com.drateto.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/**
 * Keeps no state of its own: the three read-only State values are only read here, while
 * newApiBaseUrl and localhostOctet are caller-owned drafts that the text fields below overwrite on
 * each accepted keystroke.
 */
internal class SettingsGroupCardContent(
    private val scope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val context: android.content.Context,
    private val apiBaseUrlMode: androidx.compose.runtime.State<Int>,
    private val customApiBaseUrls: androidx.compose.runtime.State<List<String>>,
    private val customApiBaseUrl: androidx.compose.runtime.State<String>,
    private val newApiBaseUrl: MutableState<String>,
    private val localhostOctet: MutableState<String>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = "接口环境",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Mode 0 selects this radio and mode 1 selects the next one. Any other mode value
            // leaves both unselected and hides the custom-address section.
            RadioButton(
                selected = apiBaseUrlMode.value == 0,
                onClick = {
                    scope.launch {
                        // The tap only launches the preference call and returns at once; the radio
                        // redraws after apiBaseUrlMode changes and triggers recomposition.
                        resetApiBaseUrlModeOne(appPreferences)
                    }
                },
                colors = RadioButtonDefaults.colors(
                    selectedColor = MaterialTheme.colorScheme.primary,
                    unselectedColor = SettingsSecondaryTextColor
                )
            )
            // The label has its own click handler, which launches a different preference function
            // from the radio beside it.
            Text(
                text = "线上环境",
                color = SettingsPrimaryTextColor,
                modifier = Modifier.clickable {
                    scope.launch {
                        resetApiBaseUrlModeTwo(appPreferences)
                    }
                }
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = apiBaseUrlMode.value == 1,
                onClick = {
                    scope.launch {
                        setApiBaseUrlModeToCustom(appPreferences)
                    }
                },
                colors = RadioButtonDefaults.colors(
                    selectedColor = MaterialTheme.colorScheme.primary,
                    unselectedColor = SettingsSecondaryTextColor
                )
            )
            Text(
                text = "自定义地址",
                color = SettingsPrimaryTextColor,
                modifier = Modifier.clickable {
                    scope.launch {
                        // The label launches a separate call from the radio's onClick, just as the
                        // online row does.
                        setApiBaseUrlModeToCustomFromList(appPreferences)
                    }
                }
            )
        }

        // The list and the add field are composed only while mode is 1, and they disappear as soon
        // as the mode state changes.
        if (apiBaseUrlMode.value == 1) {
            if (customApiBaseUrls.value.isNotEmpty()) {
                SettingsDivider()
                customApiBaseUrls.value.forEachIndexed { index, url ->
                    DeveloperUrlRow(
                        url = url,
                        selected = url == customApiBaseUrl.value,
                        onSelect = {
                            scope.launch {
                                // A row marks itself selected by plain string equality with
                                // customApiBaseUrl, so any entry equal to the current address
                                // shows as chosen.
                                applyCustomApiBaseUrl(appPreferences, url)
                            }
                        },
                        onSelectFromLabel = {
                            scope.launch {
                                // The row's label has its own callback, which launches
                                // customApiUrlSetter instead of applyCustomApiBaseUrl.
                                customApiUrlSetter(appPreferences, url)
                            }
                        }
                    )
                    if (index != customApiBaseUrls.value.lastIndex) {
                        SettingsDivider()
                    }
                }
            }
            SettingsDivider()
            // Every keystroke is stored unfiltered; the address is not checked against the
            // placeholder's host:port shape.
            OutlinedTextField(
                value = newApiBaseUrl.value,
                onValueChange = { newApiBaseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { newApiBaseUrlLabel() },
                placeholder = { newApiBaseUrlPlaceholder() },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = SettingsPrimaryTextColor,
                    unfocusedTextColor = SettingsPrimaryTextColor,
                    cursorColor = MaterialTheme.colorScheme.primary,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = Color(0x3DFFFFFF),
                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                    unfocusedLabelColor = SettingsSecondaryTextColor
                )
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Enabled only for non-blank text, so an empty or whitespace-only draft cannot be
            // added. The MutableState holder itself is passed, which lets the callee read or
            // change the draft.
            Button(
                onClick = {
                    scope.launch {
                        addNewApiBaseUrl(appPreferences, newApiBaseUrl)
                    }
                },
                enabled = newApiBaseUrl.value.isNotBlank()
            ) { newApiBaseUrlButtonLabel() }
        }

        SettingsDivider()

        Text(
            text = "Localhost 调试配置",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )

        Spacer(modifier = Modifier.height(6.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only the last octet can be edited; the prefix and the ":8788" port are fixed text
            // around the field.
            Text(
                text = "http://192.168.1.",
                color = SettingsPrimaryTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // Input is accepted only if it has at most three characters, all digits. "42" is kept,
            // while "4a" and "1234" are dropped, so the field keeps its old value. An empty string
            // passes, which lets the user clear the field.
            OutlinedTextField(
                value = localhostOctet.value,
                onValueChange = {
                    if (it.length <= 3 && it.all { c -> c.isDigit() }) {
                        localhostOctet.value = it
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                placeholder = { localhostOctetPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = SettingsPrimaryTextColor,
                    unfocusedTextColor = SettingsPrimaryTextColor,
                    cursorColor = MaterialTheme.colorScheme.primary,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = Color(0x3DFFFFFF)
                )
            )
            Text(
                text = ":8788",
                color = SettingsPrimaryTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Button(
                onClick = {
                    val ip = localhostOctet.value.ifBlank { "1" }
                    val url = "http://192.168.1.$ip:8788"
                    scope.launch {
                        applyFullApiBaseUrl(appPreferences, url)
                    }
                },
                enabled = localhostOctet.value.isNotBlank()
            ) { localhostSaveButtonLabel() }
        }

        SettingsDivider()

        Text(
            text = "测试数据",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Seeding runs on Dispatchers.IO so that its work stays off the main thread; the button
        // returns immediately and shows no progress.
        Button(
            onClick = {
                scope.launch(Dispatchers.IO) {
                    seedSampleContactsAndMemories(context)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary
            )
        ) { SettingsActivityLambda30(this) }

        Spacer(modifier = Modifier.height(8.dp))

        // This launches the same way as the seed button above, but on a secondary-colored button
        // with its own label.
        Button(
            onClick = {
                scope.launch(Dispatchers.IO) {
                    addSimulatedMemories(context)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary
            )
        ) { secondaryTestDataButtonLabel() }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = "测试互动提醒后台通知（延迟触发）",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The five buttons share the row equally through weight(1f). Narrow horizontal padding
        // helps their labels fit in a fifth of the width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Called directly on the click, not in the scope. The first argument is a delay in
            // seconds, paired with a matching Chinese label: 15 to 15秒, 60 to 1分钟, 600 to 10分钟.
            OutlinedButton(
                onClick = {
                    NotificationHelper.createTestHookReminder(context, 15L, "15秒")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp)
            ) { SettingsActivityLambda3(this) }

            OutlinedButton(
                onClick = {
                    NotificationHelper.createTestHookReminder(context, 30L, "30秒")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp)
            ) { SettingsActivityLambda4(this) }

            OutlinedButton(
                onClick = {
                    NotificationHelper.createTestHookReminder(context, 60L, "1分钟")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp)
            ) { SettingsActivityLambda5(this) }

            OutlinedButton(
                onClick = {
                    NotificationHelper.createTestHookReminder(context, 300L, "5分钟")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp)
            ) { SettingsActivityLambda6(this) }

            OutlinedButton(
                onClick = {
                    NotificationHelper.createTestHookReminder(context, 600L, "10分钟")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 6.dp)
            ) { SettingsActivityLambda7(this) }
        }
    }
}

// Labels of the developer card's fields and buttons
@Composable private fun newApiBaseUrlLabel() = Text("新的服务器地址")
/**
 * The placeholder shows the expected address shape only; nothing enforces it.
 */
@Composable private fun newApiBaseUrlPlaceholder() = Text("http://host:port")
/**
 * The add button's caption says the address is added and then used.
 */
@Composable private fun newApiBaseUrlButtonLabel() = Text("添加并使用")
/**
 * Shows "1", the same value the save handler uses when the octet is blank.
 */
@Composable private fun localhostOctetPlaceholder() = Text("1")
@Composable private fun localhostSaveButtonLabel() = Text("使用")
/**
 * Caption for the second test-data button, which calls addSimulatedMemories.
 */
@Composable private fun secondaryTestDataButtonLabel() = Text("添加模拟记忆与提醒")
