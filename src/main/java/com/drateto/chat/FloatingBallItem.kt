/*
 * Builds the floating ball settings card, whose controls depend on the display mode read from
 * floatingBallDisplayMode. In "ball" mode it shows size and opacity sliders; in every other mode
 * it shows opacity, width and height sliders for the minimized form. Each slider shows the value
 * of a passed-in State. Each change launches a coroutine in the given scope that calls a save or
 * set function on AppPreferences. Without all permissions the card is dimmed and each control gets
 * the false flag.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.FloatingBallItem(
    isAllPermissionsGranted: Boolean,
    scope: CoroutineScope,
    appPreferences: AppPreferences,
    floatingBallDisplayMode: State<String>,
    floatingBallSize: State<Float>,
    floatingBallAlpha: State<Float>,
    minimizedFloatingBallAlpha: State<Float>,
    minimizedFloatingBallWidth: State<Float>,
    minimizedFloatingBallHeight: State<Float>
) {
    // Without permissions the whole card is drawn at 45% opacity.
    SettingsGroupCard(
        "悬浮球显示",
        "bubble_chart",
        Modifier.alpha(if (isAllPermissionsGranted) 1f else 0.45f)
    ) {
        val mode = floatingBallDisplayMode.value

        // The mode save runs in its own coroutine, so the tap callback returns at once instead of
        // waiting for the preference write.
        val onModeChange = remember(scope, appPreferences) { { m: String ->
            scope.launch { saveFloatingBallDisplayMode(appPreferences, m) }
            Unit
        } }

        FloatingBallDisplayModeTabs(
            mode,
            isAllPermissionsGranted,
            onModeChange
        )

        Spacer(modifier = Modifier.height(16.dp))

        // "ball" mode configures the full ball; any other mode configures the minimized handle
        if (mode == "ball") {
            val size = floatingBallSize.value

            val onSizeChange = remember(scope, appPreferences) { { v: Float ->
                scope.launch { saveFloatingBallSize(appPreferences, v) }
                Unit
            } }
            // Truncates rather than rounds, so 40.7 shows as "40 dp".
            val onSizeFormat = remember { { v: Float -> "${v.toInt()} dp" } }
            // The ball size is limited to 32–48 dp.
            SliderSetting("悬浮球大小", size, 32f..48f, 3, isAllPermissionsGranted, onSizeChange, onSizeFormat)

            Spacer(modifier = Modifier.height(12.dp))
            val alpha = floatingBallAlpha.value

            val onAlphaChange = remember(scope, appPreferences) { { v: Float ->
                scope.launch { setFloatingBallAlpha(appPreferences, v) }
                Unit
            } }
            // Turns the 0–1 fraction into a whole percent, for example 0.75 becomes "75%".
            val onAlphaFormat = remember { { v: Float -> "${(v * 100).toInt()}%" } }
            SliderSetting("悬浮球透明度", alpha, 0.3f..1f, 6, isAllPermissionsGranted, onAlphaChange, onAlphaFormat)
        } else {
            val alpha = minimizedFloatingBallAlpha.value

            // Minimized opacity is written through its own setter, separate from the full ball
            // opacity, so each mode keeps its own value.
            val onAlphaChange = remember(scope, appPreferences) { { v: Float ->
                scope.launch { setMinimizedFloatingBallAlpha(appPreferences, v) }
                Unit
            } }
            val onAlphaFormat = remember { { v: Float -> "${(v * 100).toInt()}%" } }
            // The minimized opacity range of 0.1–0.8 goes lower than the ball's 0.3–1.
            SliderSetting("最小化透明度", alpha, 0.1f..0.8f, 6, isAllPermissionsGranted, onAlphaChange, onAlphaFormat)

            Spacer(modifier = Modifier.height(12.dp))
            val width = minimizedFloatingBallWidth.value

            val onWidthChange = remember(scope, appPreferences) { { v: Float ->
                scope.launch { setMinimizedFloatingBallWidth(appPreferences, v) }
                Unit
            } }
            val onWidthFormat = remember { { v: Float -> "${v.toInt()} dp" } }
            // The minimized width is limited to 30–40 dp.
            SliderSetting("最小化宽度", width, 30f..40f, 4, isAllPermissionsGranted, onWidthChange, onWidthFormat)

            Spacer(modifier = Modifier.height(12.dp))
            val height = minimizedFloatingBallHeight.value

            val onHeightChange = remember(scope, appPreferences) { { v: Float ->
                scope.launch { saveMinimizedFloatingBallHeight(appPreferences, v) }
                Unit
            } }
            val onHeightFormat = remember { { v: Float -> "${v.toInt()} dp" } }
            // The minimized height allows a wider span, 30–70 dp, than the width does.
            SliderSetting("最小化高度", height, 30f..70f, 7, isAllPermissionsGranted, onHeightChange, onHeightFormat)
        }
    }
}
