/*
 * Renders the floating-ball settings section inside a Column: display-mode tabs, then a group of
 * sliders chosen by the current mode. The host passes in six Compose State holders, a coroutine
 * scope and an AppPreferences. Content reads the states and feeds them to the controls, and each
 * user change is written back by launching a coroutine that calls the matching AppPreferences
 * setter. Nothing is stored here, so a control reflects an edit only after its State changes.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isAllPermissionsGranted is a plain Boolean fixed at construction, unlike the State fields, so a
 * change in permissions reaches the controls only through a new instance.
 */
class HomeDetailSettingsColumnContent(
    private val isAllPermissionsGranted: Boolean,
    private val scope: CoroutineScope,
    private val appPreferences: AppPreferences,
    private val floatingBallDisplayMode: State<String>,
    private val floatingBallSize: State<Float>,
    private val floatingBallAlpha: State<Float>,
    private val minimizedFloatingBallAlpha: State<Float>,
    private val minimizedFloatingBallWidth: State<Float>,
    private val minimizedFloatingBallHeight: State<Float>
) {
    /**
     * Reading each .value at the top of this composable makes it recompose whenever any of the six
     * states changes, including the mode that picks the slider branch below.
     */
    @Composable
    fun ColumnScope.Content() {
        val floatingBallDisplayModeValue = floatingBallDisplayMode.value
        val floatingBallSizeValue = floatingBallSize.value
        val floatingBallAlphaValue = floatingBallAlpha.value
        val minimizedFloatingBallAlphaValue = minimizedFloatingBallAlpha.value
        val minimizedFloatingBallWidthValue = minimizedFloatingBallWidth.value
        val minimizedFloatingBallHeightValue = minimizedFloatingBallHeight.value
        val appPreferences = appPreferences
        val scope = scope
        val isAllPermissionsGranted = isAllPermissionsGranted

        // Like each slider callback, the mode callback is remembered on scope and appPreferences,
        // so the same lambda instance is passed on every recomposition until one of those two
        // changes. The write runs in its own coroutine and does not block the click.
        FloatingBallDisplayModeTabs(
            currentMode = floatingBallDisplayModeValue,
            isAllPermissionsGranted = isAllPermissionsGranted,
            onModeChange = remember(scope, appPreferences) {
                { mode: String ->
                    scope.launch { appPreferences.setFloatingBallDisplayMode(mode) }
                }
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // "ball" mode shows size/alpha; any other mode shows the minimized-bar settings
        if (floatingBallDisplayModeValue == "ball") {
            // The label uses toInt, which truncates toward zero, so a size of 37.6 shows as "37
            // dp" while the full float is what gets persisted.
            SliderSetting(
                title = "悬浮球大小",
                value = floatingBallSizeValue,
                valueRange = 32f..48f,
                steps = 3,
                isAllPermissionsGranted = isAllPermissionsGranted,
                onValueChange = remember(scope, appPreferences) {
                    { v: Float -> scope.launch { appPreferences.setFloatingBallSize(v) } }
                },
                formatValueDisplay = {v: Float -> "${v.toInt()} dp"}
            )
            SettingsDivider()
            // The percentage label multiplies by 100 before truncating, so 0.45 shows as "45%". A
            // product that lands just below a whole number shows the lower one.
            SliderSetting(
                title = "悬浮球透明度",
                value = floatingBallAlphaValue,
                valueRange = 0.3f..1.0f,
                steps = 6,
                isAllPermissionsGranted = isAllPermissionsGranted,
                onValueChange = remember(scope, appPreferences) {
                    { v: Float -> scope.launch { appPreferences.setFloatingBallAlpha(v) } }
                },
                formatValueDisplay = {v: Float -> "${(v * 100).toInt()}%"}
            )
        } else {
            // The minimized alpha range of 0.1 to 0.8 sits below the ball's 0.3 to 1.0, so through
            // this slider the minimized bar can be made fainter than the ball but never fully
            // opaque.
            SliderSetting(
                title = "最小化透明度",
                value = minimizedFloatingBallAlphaValue,
                valueRange = 0.1f..0.8f,
                steps = 6,
                isAllPermissionsGranted = isAllPermissionsGranted,
                onValueChange = remember(
                    scope,
                    appPreferences
                ) { { v: Float -> scope.launch { appPreferences.setMinimizedFloatingBallAlpha(v) } } },
                formatValueDisplay = {v: Float -> "${(v * 100).toInt()}%"}
            )
            SettingsDivider()
            // Width and height are passed to their setters as raw floats and only their labels are
            // truncated, so a stored 35.5 shows as "35 dp".
            SliderSetting(
                title = "最小化宽度",
                value = minimizedFloatingBallWidthValue,
                valueRange = 30f..40f,
                steps = 4,
                isAllPermissionsGranted = isAllPermissionsGranted,
                onValueChange = remember(
                    scope,
                    appPreferences
                ) { { v: Float -> scope.launch { appPreferences.setMinimizedFloatingBallWidth(v) } } },
                formatValueDisplay = {v: Float -> "${v.toInt()} dp"}
            )
            SettingsDivider()
            SliderSetting(
                title = "最小化高度",
                value = minimizedFloatingBallHeightValue,
                valueRange = 30f..70f,
                steps = 7,
                isAllPermissionsGranted = isAllPermissionsGranted,
                onValueChange = remember(scope, appPreferences) {
                    { v: Float -> scope.launch { appPreferences.setMinimizedFloatingBallHeight(v) } }
                },
                formatValueDisplay = {v: Float -> "${v.toInt()} dp"}
            )
        }
    }
}
