/*
 * Turns a timestamp, a Date or a string into a short Chinese label that describes it relative to a
 * reference time. The Date and String overloads both end in the Long overload. The String overload
 * first reads a purely numeric string as milliseconds. Otherwise it replaces a leading
 * relative-day word with a yyyy-MM-dd date, tries a fixed list of patterns in order, and returns
 * the original text if none of them match. The Long overload compares local calendar days in the
 * default time zone and chooses a label from the day difference, then from the year, then from the
 * scene.
 */
package com.drateto.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 时间格式化策略
 */
object TimeUtils {

    /**
     * 格式化相对于当前时间的智能时间标签
     * @param timestamp 需要被格式化的时间戳（毫秒）
     * @param scene 时间显示场景
     * @param nowTime 基准参考时间（毫秒），默认为系统当前时间
     * @return 格式化的本地时间字符串
     */
    @JvmStatic
    @JvmOverloads
    fun formatRelativeTime(timestamp: Long, scene: TimeScene = TimeScene.GENERAL, nowTime: Long = System.currentTimeMillis()): String {
        // Zero and negative timestamps give an empty string, so the epoch itself is never
        // formatted.
        if (timestamp <= 0) return ""

        val zone = TimeZone.getDefault()
        val targetCal = Calendar.getInstance(zone).apply { timeInMillis = timestamp }
        val nowCal = Calendar.getInstance(zone).apply { timeInMillis = nowTime }

        // 计算自然日差异
        val targetStart = targetCal.clone() as Calendar
        // Clearing the hour, minute, second and millisecond fields moves both calendars to local
        // midnight. The difference then counts calendar days instead of 24-hour spans: 23:50 on
        // one day against 00:10 on the next day gives -1, not 0.
        targetStart.set(Calendar.HOUR_OF_DAY, 0)
        targetStart.set(Calendar.MINUTE, 0)
        targetStart.set(Calendar.SECOND, 0)
        targetStart.set(Calendar.MILLISECOND, 0)

        val nowStart = nowCal.clone() as Calendar
        nowStart.set(Calendar.HOUR_OF_DAY, 0)
        nowStart.set(Calendar.MINUTE, 0)
        nowStart.set(Calendar.SECOND, 0)
        // The difference between the two midnights is divided by 86,400,000 and rounded. A day
        // that is 23 or 25 hours long because of a daylight-saving change still counts as one day.
        // A difference of 172,800,000 ms gives 2.0, which produces "后天".
        nowStart.set(Calendar.MILLISECOND, 0)

        // 日差：-1为昨天，0为今日，1为明天，2为后天
        val diffDay = Math.round((targetStart.timeInMillis - nowStart.timeInMillis) / (24.0 * 60 * 60 * 1000)).toInt()

        // This formatter is built on each call instead of being shared, because SimpleDateFormat
        // holds mutable state. It is given the same zone as the calendars so that HH:mm agrees
        // with the day comparison.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA).apply {
            timeZone = zone
        }
        val timeStr = timeFormat.format(targetCal.time)

        val targetYear = targetCal.get(Calendar.YEAR)
        val nowYear = nowCal.get(Calendar.YEAR)

        // The near-day branches are checked before the year branch. A target on the first day of
        // next year, seen from the last day of this year, therefore gets "明天 HH:mm" and not a
        // dated label.
        return when {
            // ==========================================
            // 策略 A：今天、明天、后天
            // ==========================================
            diffDay == 0 -> timeStr // 今天：12:00
            diffDay == 1 -> "明天 $timeStr"
            diffDay == 2 -> "后天 $timeStr"

            // ==========================================
            // 策略 B：昨天、前天
            // ==========================================
            diffDay == -1 -> "昨天 $timeStr"
            diffDay == -2 -> "前天 $timeStr"

            // 3 到 7 天后：返回星期和时间，如：周三 12:00
            diffDay in 3..7 -> {
                // Targets 3 to 7 days ahead show the weekday. Exactly 7 days ahead falls on
                // today's weekday, so on a Wednesday the target next Wednesday is labelled 周三.
                val weekDayStr = getWeekDayName(targetCal.get(Calendar.DAY_OF_WEEK))
                "$weekDayStr $timeStr"
            }

            // 3 天前到 1 周内：返回 "x天前"
            diffDay in -7..-3 -> "${-diffDay}天前"

            // 跨年：展示带年份的日期；提醒场景及日常场景的未来时间附带时刻
            targetYear != nowYear -> {
                // This branch is reached only when the target is more than 7 days away in either
                // direction and in a different year. REMINDER always appends the time. GENERAL
                // appends it only for future times. Any other scene, and past GENERAL times, show
                // the date alone.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply {
                    timeZone = zone
                }
                val dateStr = dateFormat.format(targetCal.time)
                if (scene == TimeScene.REMINDER || (scene == TimeScene.GENERAL && diffDay > 0)) "$dateStr $timeStr" else dateStr
            }

            else -> {
                // Targets more than a week away but in the same year drop the year and follow the
                // same rule for appending the time.
                val dateFormat = SimpleDateFormat("MM-dd", Locale.CHINA).apply {
                    timeZone = zone
                }
                val dateStr = dateFormat.format(targetCal.time)
                if (scene == TimeScene.REMINDER || (scene == TimeScene.GENERAL && diffDay > 0)) "$dateStr $timeStr" else dateStr
            }
        }
    }

    /**
     * Date 类型的重载
     */
    @JvmStatic
    @JvmOverloads
    fun formatRelativeTime(date: Date?, scene: TimeScene = TimeScene.GENERAL, nowTime: Long = System.currentTimeMillis()): String {
        // A null Date returns an empty string, the same result the Long overload gives for
        // non-positive values.
        if (date == null) return ""
        return formatRelativeTime(date.time, scene, nowTime)
    }

    /**
     * 兼容字符串和纯数字时间戳的解析重载
     */
    @JvmStatic
    @JvmOverloads
    fun formatRelativeTime(rawTimeString: String?, scene: TimeScene = TimeScene.GENERAL, nowTime: Long = System.currentTimeMillis()): String {
        if (rawTimeString.isNullOrBlank()) return ""
        val cleanStr = rawTimeString.trim()

        // 优先尝试将其解析为毫秒时间戳
        val millis = cleanStr.toLongOrNull()
        // Any positive digit-only string is read as milliseconds and never as a compact date. Zero
        // or negative numbers fall through to pattern parsing.
        if (millis != null && millis > 0) {
            return formatRelativeTime(millis, scene, nowTime)
        }

        // 尝试常用格式及相对日期文本解析，失败则原样返回
        val parsedDate = parseDateTime(cleanStr, nowTime)
        // If parsing fails, the caller gets the untrimmed original string back instead of an empty
        // string, so any free text can reach the UI.
        return parsedDate?.let { formatRelativeTime(it.time, scene, nowTime) } ?: rawTimeString
    }

    /**
     * 转换星期中文名称
     */
    private fun getWeekDayName(dayOfWeek: Int): String {
        // Values outside the seven Calendar weekday constants map to an empty string.
        return when (dayOfWeek) {
            Calendar.SUNDAY -> "周日"
            Calendar.MONDAY -> "周一"
            Calendar.TUESDAY -> "周二"
            Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY -> "周四"
            Calendar.FRIDAY -> "周五"
            Calendar.SATURDAY -> "周六"
            else -> ""
        }
    }

    /**
     * 混合时间字符串解析器（兼容以今天、明天、后天、昨天、前天开头的文本时间）
     */
    private fun parseDateTime(rawStr: String, nowTime: Long): Date? {
        var cleanStr = rawStr.trim()
        // The reference calendar uses the default zone, as formatRelativeTime does. This keeps a
        // substituted "today" on the same day that the later comparison treats as day 0.
        val calendar = Calendar.getInstance().apply { timeInMillis = nowTime }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

        // 将相对日期词替换为具体日期
        if (cleanStr.startsWith("今天")) {
            val todayStr = dateFormat.format(calendar.time)
            cleanStr = cleanStr.replace("今天", todayStr).trim()
        } else if (cleanStr.startsWith("明天")) {
            val tomorrowCal = calendar.clone() as Calendar
            // Adding to DAY_OF_YEAR rolls over month and year boundaries, so the day after the
            // last day of a year lands in the following year.
            tomorrowCal.add(Calendar.DAY_OF_YEAR, 1)
            val tomorrowStr = dateFormat.format(tomorrowCal.time)
            cleanStr = cleanStr.replace("明天", tomorrowStr).trim()
        } else if (cleanStr.startsWith("后天")) {
            val afterTomorrowCal = calendar.clone() as Calendar
            afterTomorrowCal.add(Calendar.DAY_OF_YEAR, 2)
            val afterTomorrowStr = dateFormat.format(afterTomorrowCal.time)
            cleanStr = cleanStr.replace("后天", afterTomorrowStr).trim()
        } else if (cleanStr.startsWith("昨天")) {
            val yesterdayCal = calendar.clone() as java.util.Calendar
            yesterdayCal.add(Calendar.DAY_OF_YEAR, -1)
            val yStr = dateFormat.format(yesterdayCal.time)
            cleanStr = cleanStr.replace("昨天", yStr).trim()
        } else if (cleanStr.startsWith("前天")) {
            val dayBeforeYesterdayCal = calendar.clone() as java.util.Calendar
            dayBeforeYesterdayCal.add(Calendar.DAY_OF_YEAR, -2)
            val dbStr = dateFormat.format(dayBeforeYesterdayCal.time)
            cleanStr = cleanStr.replace("前天", dbStr).trim()
        }

        // The order of patterns matters. SimpleDateFormat.parse(String) reads from the start of
        // the text and ignores anything left over, so patterns with times must come before the
        // date-only ones. Otherwise "yyyy-MM-dd" would accept "… 08:30" and return midnight.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd",
            "yyyy-MM-dd",
            "MM-dd HH:mm",
            "MM.dd HH:mm"
        )

        val refYear = calendar.get(Calendar.YEAR)

        for (format in formats) {
            // A pattern that does not match throws an exception, and the loop moves on to the next
            // pattern. If none match, the method returns null, and the caller then returns the raw
            // text.
            try {
                // Patterns without a year get a "yyyy-" prefix, and the input gets the reference
                // year prefixed in the same way. For example, "03.15 09:00" is parsed as
                // "<refYear>-03.15 09:00" with "yyyy-MM.dd HH:mm".
                val sdf = SimpleDateFormat(if (format.contains("yyyy")) format else "yyyy-$format", Locale.CHINA)
                // Quoted 'Z' is a literal, not an offset, so UTC is set explicitly for those
                // patterns. XXX reads the offset from the text, and all other patterns use the
                // default zone.
                if (format.contains("'Z'")) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                val parsed = sdf.parse(if (format.contains("yyyy")) cleanStr else "$refYear-$cleanStr")
                if (parsed != null) {
                    val finalCal = Calendar.getInstance()
                    finalCal.time = parsed
                    // 如果缺失年份，修补为参考时间年份
                    if (!format.contains("yyyy")) {
                        finalCal.set(Calendar.YEAR, refYear)
                    }
                    return finalCal.time
                }
            } catch (e: Exception) {
                // 继续进行下一个格式匹配尝试
            }
        }
        return null
    }
}
