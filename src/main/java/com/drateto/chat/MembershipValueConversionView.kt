/*
 * Builds a sheet that loads value statistics and memory items from DatabaseHelper off the main
 * thread and shows them in two parts: a three-lane wall of cards that scrolls by itself, and a
 * card with three metrics and a list of what is kept and what stops. It also offers continue and
 * dismiss actions. MembershipValueConversionSheet holds all the state and passes it down.
 * ScrollingMemoryWall splits the padded item list into rotated lanes, and each AutoScrollingRow
 * runs its own frame loop that shifts a repeated row of cards. At most one analytics event per
 * sheet instance goes through ModelApiClient. Whichever comes first of the close icon, the
 * continue button, the not-now button or leaving composition sets analyticsSent, which blocks
 * every later path.
 */
package com.drateto.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.MemoryWallItem
import com.drateto.chat.db.ValueConversionStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun MembershipValueConversionSheet(
    onContinueClick: () -> Unit,
    onDismiss: () -> Unit,
    onContactSupport: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is needed both for AppPreferences and for DatabaseHelper.getInstance in the
    // loading effect below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Chat insight engine states
    var stats by remember { mutableStateOf(ValueConversionStats(0, 0, 0)) }
    // Holds the items exactly as the database returned them; fullItems below derives the padded
    // list the wall actually shows.
    var rawItems by remember { mutableStateOf<List<MemoryWallItem>>(emptyList()) }

    // Analytics tracking states
    var analyticsSent by remember { mutableStateOf(false) }
    // Remembered once on first composition, so stayDuration always measures from when the sheet
    // first appeared, not from any later recomposition.
    val startTime = remember { System.currentTimeMillis() }

    // Token settings
    val preferences = remember { AppPreferences(context.applicationContext) }
    // Each flow is read in a lifecycle-aware way and holds its initial value until the preference
    // store emits.
    val accessTokenStateFlow = preferences.accessToken.collectAsStateWithLifecycle(initialValue = "")
    val apiBaseUrlStateFlow = preferences.apiBaseUrl.collectAsStateWithLifecycle(initialValue = "https://app.example")

    // The onDispose callback is registered once. Reading these MutableState holders when it fires
    // gives the latest collected token and base URL, not the values from the first composition.
    val latestToken = remember { mutableStateOf("") }
    val latestBaseUrl = remember { mutableStateOf("https://app.example") }

    // Restarts whenever the collected token changes and copies it into the holder that the dispose
    // path and click handlers read.
    LaunchedEffect(accessTokenStateFlow.value) {
        latestToken.value = accessTokenStateFlow.value
    }
    LaunchedEffect(apiBaseUrlStateFlow.value) {
        latestBaseUrl.value = apiBaseUrlStateFlow.value
    }

    // Keyed on Unit, so the dispose callback is set up once and fires only when the sheet leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // Send the analytics event once when the sheet leaves composition
            if (!analyticsSent) {
                // Set before anything is launched, so a click handler that ran earlier, or a
                // second dispose, sees true and sends nothing more.
                analyticsSent = true
                val endTime = System.currentTimeMillis()
                // Clamped at zero, so a wall clock that moves backwards cannot report a negative
                // stay.
                val stayDuration = (endTime - startTime).coerceAtLeast(0L)
                // A blank or whitespace-only token is sent as null rather than as text.
                val safeToken = latestToken.value.trim().takeIf { it.isNotBlank() }
                // The stats and base URL are copied into locals, so the background post uses the
                // values from this moment even if state changes later.
                val exitStats = stats
                val safeBaseUrl = latestBaseUrl.value

                // A scope tied to this composition is cancelled as the sheet leaves, so the post
                // is launched on GlobalScope with the IO dispatcher to outlive the sheet.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        // A new client is built for each event, and any exception is swallowed, so
                        // a failed post never reaches the UI.
                        ModelApiClient().postTrialExpiredEvent(
                            "membership_value_close",
                            stayDuration,
                            exitStats.analyzedChatsCount,
                            exitStats.newMemoriesCount,
                            exitStats.smartRemindersCount,
                            safeToken,
                            safeBaseUrl
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    // Runs once per entry into composition. Any database exception leaves stats at zeros and
    // rawItems empty, which hides the wall.
    LaunchedEffect(Unit) {
        // Collect wall data on background context
        withContext(Dispatchers.IO) {
            try {
                // Stats and the memory wall come from the contacts database.
                val db = DatabaseHelper.getInstance(context)
                // Assigning snapshot state from the IO dispatcher triggers recomposition on the
                // main thread once the values are applied.
                stats = db.getExpiredValueConversionStats()
                val finalizedItems = db.getRealMemoryWallItems()
                rawItems = finalizedItems
            } catch (_: Exception) {
            }
        }
    }

    // Duplicate items to create seamless, long infinite scroll loop
    val fullItems = remember(rawItems) {
        // An empty source stays empty, so ScrollingMemoryWall returns early and takes no space.
        if (rawItems.isEmpty()) emptyList()
        else {
            val duplicated = mutableListOf<MemoryWallItem>()
            var index = 0
            // Whole passes over rawItems are appended until there are at least 18 items. With 5
            // items the size goes 5, 10, 15, 20 and stops at 20; with 18 or more items a single
            // pass is enough.
            while (duplicated.size < 18) {
                rawItems.forEach {
                    // The id combines the original id, the pass index and the running size, so
                    // every copy has a distinct id, for example the first copy of id a in the
                    // second pass of 5 items becomes a_rep_1__5.
                    duplicated.add(it.copy(id = "${it.id}_rep_${index}__${duplicated.size}"))
                }
                index++
            }
            duplicated
        }
    }

    // The fixed 760dp height lets the inner column take the space left by weight(1f) and scroll,
    // while the bottom buttons stay pinned below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(760.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Scroll content wrapper
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Premium Header ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)
            ) {
                // Center: Drag Handle
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(36.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.25f))
                )

                // Right: Cancel Close Button
                HeaderIconButton(
                    onClick = {
                        if (!analyticsSent) {
                            // The close icon sends the same close event name as the dispose path.
                            // Because the flag is set here first, the later dispose sends nothing.
                            analyticsSent = true
                            val endTime = System.currentTimeMillis()
                            val stayDuration = (endTime - startTime).coerceAtLeast(0L)
                            val safeToken = latestToken.value.trim().takeIf { it.isNotBlank() }
                            val exitStats = stats
                            val safeBaseUrl = latestBaseUrl.value

                            GlobalScope.launch(Dispatchers.IO) {
                                try {
                                    ModelApiClient().postTrialExpiredEvent(
                                        "membership_value_close",
                                        stayDuration,
                                        exitStats.analyzedChatsCount,
                                        exitStats.newMemoriesCount,
                                        exitStats.smartRemindersCount,
                                        safeToken,
                                        safeBaseUrl
                                    )
                                } catch (_: Exception) {
                                }
                            }
                        }
                        onDismiss()
                    },
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    // The icon has a null content description, so the close button carries no
                    // spoken label.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = 0.85f)
                    )
                }
            }

            // Spacing between the header row and the title.
            Spacer(modifier = Modifier.height(4.dp))

            // ── Header Title ──
            Text(
                text = "过去 7 天，已为你积累了这些长期记忆",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )

            // Spacing between the title and the card wall.
            Spacer(modifier = Modifier.height(12.dp))

            // ── Seamless Auto Scrolling Memory Wall ──
            ScrollingMemoryWall(
                list = fullItems,
                modifier = Modifier.fillMaxWidth()
            )

            // Spacing between the card wall and the statistics card.
            Spacer(modifier = Modifier.height(14.dp))

            // ── Service Statistics & Continuity Notes ──
            ServiceContinuityCard(
                stats = stats,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
            )

            // Spacing at the bottom of the scrolling content, above the pinned buttons.
            Spacer(modifier = Modifier.height(12.dp))
        }

        // ── Bottom Navigation Container ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The primary action logs a continue click before calling onContinueClick, so the
            // event is queued even if the caller removes the sheet at once.
            Button(
                onClick = {
                    if (!analyticsSent) {
                        // Once set, the flag also stops the dispose path from sending a second
                        // close event when the caller removes the sheet.
                        analyticsSent = true
                        val endTime = System.currentTimeMillis()
                        val stayDuration = (endTime - startTime).coerceAtLeast(0L)
                        val safeToken = latestToken.value.trim().takeIf { it.isNotBlank() }
                        val exitStats = stats
                        val safeBaseUrl = latestBaseUrl.value

                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                ModelApiClient().postTrialExpiredEvent(
                                    "membership_value_continue_click",
                                    stayDuration,
                                    exitStats.analyzedChatsCount,
                                    exitStats.newMemoriesCount,
                                    exitStats.smartRemindersCount,
                                    safeToken,
                                    safeBaseUrl
                                )
                            } catch (_: Exception) {
                            }
                        }
                    }
                    onContinueClick()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF7047FF),
                    contentColor = Color.White
                ),
                content = {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "继续保留服务",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The secondary action logs a not-now click and then dismisses, in the same way as the
            // close icon but with its own event name.
            TextButton(
                onClick = {
                    if (!analyticsSent) {
                        analyticsSent = true
                        val endTime = System.currentTimeMillis()
                        val stayDuration = (endTime - startTime).coerceAtLeast(0L)
                        val safeToken = latestToken.value.trim().takeIf { it.isNotBlank() }
                        val exitStats = stats
                        val safeBaseUrl = latestBaseUrl.value

                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                // The event name here differs from the close icon's, so the two
                                // dismiss routes can be told apart.
                                ModelApiClient().postTrialExpiredEvent(
                                    "membership_value_not_now_click",
                                    stayDuration,
                                    exitStats.analyzedChatsCount,
                                    exitStats.newMemoriesCount,
                                    exitStats.smartRemindersCount,
                                    safeToken,
                                    safeBaseUrl
                                )
                            } catch (_: Exception) {
                            }
                        }
                    }
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Text(
                        text = "暂不处理",
                        color = Color.White.copy(alpha = 0.35f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            )
        }
    }

}

@Composable
private fun ScrollingMemoryWall(
    list: List<MemoryWallItem>,
    modifier: Modifier = Modifier
) {
    // Returning before any layout means an empty list takes no height at all.
    if (list.isEmpty()) return

    // Split items into 3 lanes for staggered layout
    val laneItems = remember(list) {
        // Each lane is the same list rotated by a further step. For [A, B, C], lane 1 is ABC, lane
        // 2 is BCA and lane 3 is CAB, so neighbouring lanes do not start with the same card.
        val size = list.size
        val lane1 = mutableListOf<MemoryWallItem>()
        val lane2 = mutableListOf<MemoryWallItem>()
        val lane3 = mutableListOf<MemoryWallItem>()

        for (i in 0 until size) {
            lane1.add(list[i % size])
            lane2.add(list[(i + 1) % size])
            lane3.add(list[(i + 2) % size])
        }
        // The Triple is remembered per list, so the lanes are rebuilt only when the padded list
        // changes.
        Triple(lane1, lane2, lane3)
    }

    // The 190dp height fits three 58dp card rows and two 8dp gaps exactly: 3 × 58 + 2 × 8 = 190.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(190.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The lanes use different speeds and the middle one runs the other way, so the rows
            // never move in lockstep.
            AutoScrollingRow(list = laneItems.first, speedDpPerSecond = 20f, reverse = false)
            AutoScrollingRow(list = laneItems.second, speedDpPerSecond = 16f, reverse = true)
            AutoScrollingRow(list = laneItems.third, speedDpPerSecond = 22f, reverse = false)
        }

        // Fade-out gradients on both horizontal edges
        val bgColor = Color.SheetBackground
        // These boxes are declared after the column inside the Box, so they draw on top and fade
        // the cards into the sheet background at each edge.
        Box(
            modifier = Modifier
                .width(60.dp)
                .fillMaxHeight()
                .align(Alignment.CenterStart)
                .background(brush = Brush.horizontalGradient(listOf(bgColor, Color.Transparent)))
        )
        Box(
            modifier = Modifier
                .width(60.dp)
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
                .background(brush = Brush.horizontalGradient(listOf(Color.Transparent, bgColor)))
        )
    }
}

@Composable
private fun AutoScrollingRow(
    list: List<MemoryWallItem>,
    speedDpPerSecond: Float,
    reverse: Boolean
) {
    // An empty lane shows nothing and starts no frame loop.
    if (list.isEmpty()) return
    val density = LocalDensity.current
    // The speed is converted from dp to pixels once per density. For example, 20dp per second at
    // density 2.75 is 55px per second.
    val speedPx = remember(density, speedDpPerSecond) {
        with(density) { speedDpPerSecond.dp.toPx() }
    }
    // This equals the 8dp spacedBy gap between cards, so one set plus this gap is exactly one
    // period of the repeated row.
    val gapPx = remember(density) {
        with(density) { 8.dp.toPx() }
    }

    // Zero means the set has not been measured yet. The animation waits until the first layout
    // pass fills this in.
    var singleSetWidth by remember { mutableFloatStateOf(0f) }
    var translationX by remember { mutableFloatStateOf(0f) }

    // The effect restarts when singleSetWidth goes from 0 to its measured value, which is what
    // starts the loop, and also when the direction or speed changes.
    LaunchedEffect(singleSetWidth, reverse, speedPx) {
        if (singleSetWidth <= 0f) return@LaunchedEffect
        // Reset on each restart, so the first frame only records a time and the jump since the
        // previous run is never applied.
        var lastFrameTime = 0L

        // A reverse lane starts one period to the left so it can travel right towards zero. A
        // nonzero offset carried over from a restart is kept.
        if (reverse && translationX == 0f) {
            // Move to the -width state for reverse starting point
            translationX = -singleSetWidth
        }

        // The loop ends when the effect is cancelled, either by leaving composition or by a key
        // change.
        while (isActive) {
            withFrameNanos { frameTime ->
                if (lastFrameTime != 0L) {
                    // Frame times are in nanoseconds. At 60fps the delta is about 0.0167s, so 55px
                    // per second moves the row about 0.92px per frame.
                    val deltaSeconds = (frameTime - lastFrameTime) / 1_000_000_000f
                    val moveDistance = speedPx * deltaSeconds

                    // A forward lane moves left. Once it passes minus one period it jumps right by
                    // that period, which looks identical because the next copy sits exactly there.
                    if (!reverse) {
                        translationX -= moveDistance
                        if (translationX <= -singleSetWidth) {
                            translationX += singleSetWidth
                        }
                    } else {
                        // A reverse lane moves right. Once it reaches zero it jumps back by one
                        // period, keeping the offset within minus one period and zero.
                        translationX += moveDistance
                        if (translationX >= 0f) {
                            translationX -= singleSetWidth
                        }
                    }
                }
                // Recorded after each frame, so the next frame's delta measures only the time
                // between consecutive frames.
                lastFrameTime = frameTime
            }
        }
    }

    // Unbounded wrap lets the repeated row measure wider than the screen. graphicsLayer applies
    // the shift at draw time, so each frame's offset change does not remeasure the cards.
    Row(
        modifier = Modifier
            .wrapContentWidth(unbounded = true)
            .graphicsLayer { this.translationX = translationX },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this first copy of the set is measured, which gives the period that the frame loop
        // wraps around.
        Row(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                if (singleSetWidth == 0f && coordinates.size.width > 0) {
                    // The gap is added because the next copy starts 8dp after this set ends. For a
                    // set 900px wide at density 2.75 the period is 900 + 22 = 922px.
                    singleSetWidth = coordinates.size.width.toFloat() + gapPx
                }
            },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            list.forEach { item ->
                MemoryWallCard(item = item)
            }
        }

        // Render subsequent duplicate sets for seamless infinite loops
        repeat(4) {
            // Four more copies make five sets in total, so the viewport is still covered after
            // shifting by up to one period in either direction.
            list.forEach { item ->
                MemoryWallCard(item = item)
            }
        }
    }
}

@Composable
private fun MemoryWallCard(
    item: MemoryWallItem,
    modifier: Modifier = Modifier
) {
    // Every card has a fixed 58dp height, which the 190dp wall height depends on.
    Surface(
        modifier = modifier.height(58.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF252528),
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Both lines are limited to one line so long content cannot grow the card beyond its
            // fixed height.
            Text(
                text = item.content,
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 12.sp,
                maxLines = 1
            )
            Text(
                text = item.contactName,
                color = Color.PurpleText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun ServiceContinuityCard(
    stats: ValueConversionStats,
    modifier: Modifier = Modifier
) {
    // The surface takes its width from the caller, which passes full width with 20dp horizontal
    // padding.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF191820),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // Three metric columns separated by vertical dividers
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Metric 1
                StatMetricColumn(
                    label = "分析聊天",
                    value = stats.analyzedChatsCount.toString(),
                    unit = "次"
                )

                // A 32dp divider between metric columns, sized to sit beside the label and number
                // rather than span the whole row.
                VerticalDivider(
                    modifier = Modifier.height(32.dp),
                    color = Color.White.copy(alpha = 0.08f)
                )

                // Metric 2
                StatMetricColumn(
                    label = "新增记忆",
                    value = stats.newMemoriesCount.toString(),
                    unit = "条"
                )

                VerticalDivider(
                    modifier = Modifier.height(32.dp),
                    color = Color.White.copy(alpha = 0.08f)
                )

                // Metric 3
                StatMetricColumn(
                    label = "智能提醒",
                    value = stats.smartRemindersCount.toString(),
                    unit = "个"
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            HorizontalDivider(
                color = Color.White.copy(alpha = 0.08f),
                thickness = 1.dp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The status line sits between the metrics and the list of what is kept and what
            // stops.
            Text(
                text = "今天开始 AI 将暂停继续学习这些联系人",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(14.dp))

            // What is kept and what stops
            CheckItemRow(text = "已建立的记忆不会删除", checked = true)
            Spacer(modifier = Modifier.height(8.dp))
            // The first two rows are checked, for what is kept; the three rows after them are
            // unchecked, for what stops.
            CheckItemRow(text = "数据仍保存在你的设备", checked = true)
            Spacer(modifier = Modifier.height(8.dp))
            CheckItemRow(text = "不再新增新的记忆", checked = false)
            Spacer(modifier = Modifier.height(8.dp))
            CheckItemRow(text = "不再自动关联记忆进行生成回复", checked = false)
            Spacer(modifier = Modifier.height(8.dp))
            CheckItemRow(text = "互动提醒不再继续更新", checked = false)
        }
    }
}

@Composable
private fun StatMetricColumn(
    label: String,
    value: String,
    unit: String
) {
    // Each metric column stacks a label over a number with its unit, centred horizontally.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Bottom alignment together with the unit's 3dp bottom padding sets the small unit near
        // the baseline of the large 28sp number.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = unit,
                modifier = Modifier.padding(bottom = 3.dp),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun CheckItemRow(text: String, checked: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A checked row shows a check icon at higher opacity; an unchecked row shows a close icon
        // and dimmer text.
        if (checked) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White.copy(alpha = 0.85f)
            )
        } else {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White.copy(alpha = 0.4f)
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // The text opacity follows the same flag as the icon, so crossed-out items read as faded.
        Text(
            text = text,
            color = Color.White.copy(alpha = if (checked) 0.8f else 0.45f),
            fontSize = 13.sp
        )
    }
}

@Composable
internal fun HeaderIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Used here for the close control; it gives a 36dp circular, lightly tinted surface whose
    // click handler comes from the caller and whose content is centred inside.
    Surface(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.08f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            content()
        }
    }
}
