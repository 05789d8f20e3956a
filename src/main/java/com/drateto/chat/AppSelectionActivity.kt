/*
 * Shows a bottom sheet where the user picks which launchable apps go into
 * AppPreferences.allowedPackages and toggles alwaysShowFloatingBall, inside an activity that
 * finishes when the sheet is dismissed. Launchable apps are queried once on the IO dispatcher,
 * each with an accent colour averaged from its icon by extractAccentColor, and then split into a
 * top group and an others group. The top group holds apps from a fixed package set or with certain
 * labels, apps allowed now, and apps allowed when the sheet opened, so unticking an app does not
 * make it jump sections. Each toggle writes the full updated set to DataStore, and the collected
 * Flow carries the new selection into the next recomposition.
 */
package com.drateto.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onDismiss is the activity's finish, so closing the sheet by swipe, scrim tap or back press ends
 * the activity.
 */
class AppSelectionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appPreferences = AppPreferences(this)
        setContent {
            SettingsTheme {
                AppSelectionBottomSheet(
                    appPreferences = appPreferences,
                    onDismiss = ::finish
                )
            }
        }
    }
}

/**
 * Packages in this set always land in the top group, whatever their selection state. Within that
 * group they sort ahead of non-listed apps that have the same selection status.
 */
private val SOCIAL_PACKAGES = setOf(
    "com.ss.android.ugc.aweme",
    "com.ss.android.ugc.aweme.lite",
    "com.alibaba.android.rimet",
    "com.taobao.idlefish",
    "com.ss.android.ugc.live",
    "com.smile.gifmaker",
    "com.yixia.videoeditor",
    "tv.danmaku.bili",
    "com.duowan.kiwi",
    "com.meelive.ingkee",
    "air.tv.douyu.android",
    "com.zhiliaoapp.musically",

    "com.tencent.mm",
    "com.tencent.mobileqq",
    "com.qzone",
    "com.sina.weibo",

    "com.immomo.momo",
    "com.p1.mobile.putong",
    "com.zhihu.android",
    "com.jianshu.haruki",
    "com.luojilab.player",
    "com.xingin.xhs",

    "cn.soulapp.android",
    "com.facebook.katana",
    "com.facebook.orca",
    "com.instagram.android",
    "com.whatsapp",
    "org.telegram.messenger",
    "com.snapchat.android",
    "com.twitter.android",
    "jp.naver.line.android",
    "com.skype.raider",
    "com.discord"
)

@Composable
fun AppSelectionBottomSheet(
    appPreferences: AppPreferences,
    onDismiss: () -> Unit
) {
    BackHandler(onBack = onDismiss)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.sheetBackground
    ) {
        AppSelectionSheetContent(appPreferences, onDismiss)
    }
}

@Composable
private fun AppSelectionSheetContent(
    appPreferences: AppPreferences,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Filled by the loading effect below; isLoading stays true until then and keeps the spinner
    // branch on screen.
    val installedApps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // collectAsState starts from an empty set before DataStore's first emission, so at first
    // nothing appears selected.
    val allowedPackages by appPreferences.allowedPackages.collectAsState(initial = emptySet())
    val alwaysShowFloatingBall by appPreferences.alwaysShowFloatingBall.collectAsState(initial = false)
    val initialAllowedPackages = remember { mutableStateOf<Set<String>?>(null) }

    // 记录初次加载时的 allowedPackages，确保已选应用始终排在前面
    LaunchedEffect(appPreferences) {
        // Only the first stored value is kept; later changes to allowedPackages
        // never replace the snapshot.
        if (initialAllowedPackages.value == null) {
            // first() suspends until DataStore delivers the stored set, so the snapshot is the
            // saved selection rather than the empty initial value of the collected state.
            initialAllowedPackages.value = appPreferences.allowedPackages.first()
        }
    }

    // Keyed on Unit, so the scan runs once each time this content enters composition. Icon loading
    // and bitmap sampling happen for every app, and the whole block runs on Dispatchers.IO.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // 查询所有可启动的应用并提取图标主色
            val packageManager = context.packageManager
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // queryIntentActivities can return several launcher activities from one package.
            // distinctBy keeps the first of them, which also keeps package names unique for the
            // grid keys.
            val apps = packageManager.queryIntentActivities(launcherIntent, 0)
                .distinctBy { it.activityInfo.packageName }
                .map { resolveInfo ->
                    val icon = resolveInfo.loadIcon(packageManager)
                    AppInfo(
                        packageName = resolveInfo.activityInfo.packageName,
                        label = resolveInfo.loadLabel(packageManager).toString(),
                        icon = icon,
                        accentColor = extractAccentColor(icon.toBitmap())
                    )
                }
            installedApps.value = apps
            isLoading.value = false
        }
    }

    // Until the snapshot arrives, the live set stands in for it.
    val selectedApps = initialAllowedPackages.value ?: allowedPackages
    // Every app goes into exactly one list. For example, an app allowed when the sheet opened and
    // then unticked stays in the top group through selectedApps. An app that is not allowed now,
    // was not allowed at open, is not in the fixed set and matches none of the labels goes to
    // others.
    val grouped = remember(installedApps.value, allowedPackages, selectedApps) {
        val selected = mutableListOf<AppInfo>()
        val others = mutableListOf<AppInfo>()

        installedApps.value.forEach { app ->
            val isPrimarySkip = app.packageName in SOCIAL_PACKAGES ||
                app.label.contains("钉钉") ||
                app.label.contains("闲鱼") ||
                app.label.contains("抖音")
            val currentlyAllowed = app.packageName in allowedPackages
            // The will label lets the fixed-set branch return early from the lambda and skip the
            // when.
            run will@{
                if (isPrimarySkip) {
                    selected.add(app)
                    return@will
                }

                when {
                    // 当前已允许：放 selected
                    currentlyAllowed -> selected.add(app)
                    // 初始已允许：即使被取消，继续放 selected（稳定位置）
                    app.packageName in selectedApps -> selected.add(app)
                    else -> others.add(app)
                }
            }
        }

        // Top-group order is: allowed now first, then apps allowed at open, then fixed-set
        // packages, then label ignoring case. An allowed app outside the fixed set therefore comes
        // before an unallowed fixed-set app, because the first comparator decides.
        val selectedSorted = selected.sortedWith(
            compareByDescending<AppInfo> { it.packageName in allowedPackages }
                .thenByDescending { it.packageName in selectedApps }
                .thenBy { it.packageName !in SOCIAL_PACKAGES }
                .thenBy { it.label.lowercase() }
        )
        // No app in this list is allowed now, because those went to the top group, so the
        // effective order is the lowercased label.
        val otherSorted = others.sortedWith(
            compareByDescending<AppInfo> { it.packageName in allowedPackages }
                .thenBy { it.label.lowercase() }
        )
        selectedSorted to otherSorted
    }

    val topApps = grouped.first
    val otherApps = grouped.second

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .heightIn(min = 420.dp, max = 720.dp)
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        HomeSheetHeader("设置显示列表", onDismiss)

        // 始终显示浮动球开关
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the row flips the last collected value; the Switch below writes its
                    // requested state directly.
                    coroutineScope.launch {
                        appPreferences.setAlwaysShowFloatingBall(!alwaysShowFloatingBall)
                    }
                }
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "在所有应用显示",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "开启后，悬浮球将在所有应用界面显示",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Switch(
                checked = alwaysShowFloatingBall,
                onCheckedChange = { enabled ->
                    coroutineScope.launch {
                        appPreferences.setAlwaysShowFloatingBall(enabled)
                    }
                }
            )
        }

        HorizontalDivider()

        if (isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 3.dp
                    )
                    Text(
                        text = "正在搜索所有应用...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // The grid has two fixed columns, and the section headers span both. Item keys are
            // package names, which stay unique because packages are de-duplicated at load and each
            // app sits in only one section.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (topApps.isNotEmpty()) {
                    item(span = { GridItemSpan(2) }) {
                        SelectedAppsHeader()
                    }
                    items(topApps.size, key = { topApps[it].packageName }) { index ->
                        val app = topApps[index]
                        AppGridItem(
                            app = app,
                            isSelected = app.packageName in allowedPackages,
                            onToggle = { enabled ->
                                coroutineScope.launch {
                                    // Writes a complete new set, built from the collected set with
                                    // this package added or removed, and replaces what is stored.
                                    appPreferences.setAllowedPackages(
                                        if (enabled) allowedPackages + app.packageName
                                        else allowedPackages - app.packageName
                                    )
                                }
                            }
                        )
                    }
                }

                if (otherApps.isNotEmpty()) {
                    item(span = { GridItemSpan(2) }) {
                        OtherAppsHeader()
                    }
                    items(otherApps.size, key = { otherApps[it].packageName }) { index ->
                        val app = otherApps[index]
                        AppGridItem(
                            app = app,
                            isSelected = app.packageName in allowedPackages,
                            onToggle = { enabled ->
                                coroutineScope.launch {
                                    // The same whole-set write as in the top group.
                                    appPreferences.setAllowedPackages(
                                        if (enabled) allowedPackages + app.packageName
                                        else allowedPackages - app.packageName
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AppGridItem(
    app: AppInfo,
    isSelected: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // When selected, the card is tinted with the icon's accent colour at 18% alpha and given a
    // border at 55% alpha, with both colours animating over 320 ms. Unselected cards use the
    // shared card background.
    val accentSoft = Color(app.accentColor)
    val cardColor by animateColorAsState(
        targetValue = if (isSelected) accentSoft.copy(alpha = 0.18f) else Color.cardBackground,
        animationSpec = tween(320),
        label = "appCardColor"
    )
    val borderColor by animateColorAsState(
        targetValue = if (isSelected) accentSoft.copy(alpha = 0.55f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        animationSpec = tween(320),
        label = "appCardBorder"
    )

    // Tapping anywhere on the card requests the opposite of isSelected. The card holds no
    // selection state of its own and redraws when the collected set changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(!isSelected) },
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The drawable-to-bitmap conversion is remembered per icon, so recomposition does not
            // repeat it.
            val iconBitmap = remember(app.icon) { app.icon.toBitmap().asImageBitmap() }
            Image(
                bitmap = iconBitmap,
                contentDescription = null,
                modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = app.label,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Averages a coarse grid of about 12 by 12 sampled pixels. A 96-pixel icon gives step 8 and
 * samples 0, 8 … 88 on each axis, 144 points in all. A 100-pixel icon also has step 8 but reaches
 * 96, giving 13 per axis. The step is at least 1, so icons narrower than 12 pixels sample every
 * pixel.
 */
internal fun extractAccentColor(bitmap: Bitmap): Int {
    val width = bitmap.width.coerceAtLeast(1)
    val height = bitmap.height.coerceAtLeast(1)
    val stepX = (width / 12).coerceAtLeast(1)
    val stepY = (height / 12).coerceAtLeast(1)
    var totalR = 0L
    var totalG = 0L
    var totalB = 0L
    var count = 0L
    for (x in 0 until width step stepX) {
        for (y in 0 until height step stepY) {
            val pixel = bitmap.getPixel(x, y)
            val alpha = AndroidColor.alpha(pixel)
            // Pixels with alpha below 80 are skipped, so transparent icon backgrounds do not pull
            // the average toward black. If every sample is skipped, the result is gray.
            if (alpha < 80) continue
            totalR += AndroidColor.red(pixel)
            totalG += AndroidColor.green(pixel)
            totalB += AndroidColor.blue(pixel)
            count++
        }
    }
    if (count == 0L) return AndroidColor.GRAY
    // Each channel average is clamped into 40..220, which keeps card tints away from pure black
    // and pure white.
    val averageR = (totalR / count).toInt().coerceIn(40, 220)
    val averageG = (totalG / count).toInt().coerceIn(40, 220)
    val averageB = (totalB / count).toInt().coerceIn(40, 220)
    // 若颜色过深则适当提亮，避免背景过暗
    val luminance = 0.299f * averageR + 0.587f * averageG + 0.114f * averageB
    // Uses Rec. 601 luma weights. Clamped (40, 40, 40) has luminance 40 and becomes (245, 245,
    // 245). (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2 and is returned unchanged.
    return if (luminance < 72f) {
        // 提亮至浅灰色
        AndroidColor.rgb(245, 245, 245)
    } else {
        AndroidColor.rgb(averageR, averageG, averageB)
    }
}
