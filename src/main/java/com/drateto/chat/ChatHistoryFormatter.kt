/*
 * Converts a list of WeChatMessage into a plain-text transcript: TIME entries become bracketed
 * timestamps, SYSTEM entries are dropped, and messages from "Me" or "Other" become prefixed lines.
 * format walks the list once and carries the last parsed time, so each later TIME entry is parsed
 * against it and printed as a gap. parseTime and parseTimePart turn time labels into epoch
 * milliseconds, and formatMessage and formatCardMessage render message bodies.
 */
package com.drateto.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object ChatHistoryFormatter {

    // 正则1：匹配标准日期 (绝对锚点，用于跳跃)
    // 匹配: "12月10日 11:03", "2023年11月11日 09:41"
    private val PATTERN_DATE = Pattern.compile("(?:(\\d{4})年)?(\\d{1,2})月(\\d{1,2})日\\s*(.*)")
    
    // 正则2：匹配相对日期 (模糊判断，用于推算)
    // 匹配: "昨天 11:20", "星期五 13:52", "前天 09:00"
    private val PATTERN_RELATIVE_DAY = Pattern.compile("(昨天|今天|前天|周[一二三四五六日]|星期[一二三四五六日])\\s*(.*)")

    // 正则3：提取时间部分 (支持 1:30, 12:00, 上午11:03 等格式)
    private val PATTERN_TIME_PART = Pattern.compile("(?:(上午|中午|下午|晚上|早上))?\\s*(\\d{1,2}):(\\d{2})")

    /**
     * Only the first TIME entry prints an absolute "M月d日 HH:mm" stamp; each later one prints the
     * gap since the previous TIME entry, and messages before the first TIME get no time at all.
     */
    fun format(messages: List<WeChatMessage>): String {
        if (messages.isEmpty()) return ""

        val sb = StringBuilder()
        // 初始状态下，我们对“现在的时间”一无所知，除非第一条就是 TIME 消息
        var lastTime: Long? = null
        
        // 记录第一个出现的时间节点，用于判断当前 TIME 是否为首个
        var previousTimeAnchor: Long? = null

        for (msg in messages) {
            when (msg.type) {
                MsgType.TIME -> {
                    // 解析当前的时间戳
                    val currentTime = parseTime(msg.content, lastTime)
                    
                    // previousTimeAnchor is only tested for null, so it just marks whether a TIME
                    // entry has been seen; lastTime is set at the same moment, so the lastTime!!
                    // below is never reached while it is null.
                    if (previousTimeAnchor == null) {
                        // 第一个出现的时间节点，作为基准
                        previousTimeAnchor = currentTime
                        lastTime = currentTime
                        sb.append("[" + SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()).format(Date(currentTime)) + "]\n")
                    } else {
                        // 计算跟上一个时间节点的差值
                        var diff = currentTime - lastTime!!
                        // An entry that parses earlier than the previous one prints "0分钟后" instead
                        // of a negative gap.
                        if (diff < 0) diff = 0 // 修正乱序
                        
                        sb.append("[" + formatDuration(diff) + "]\n")
                        
                        // 更新锚点
                        lastTime = currentTime
                    }
                }
                
                MsgType.SYSTEM -> {
                    // 过滤 SYSTEM 消息
                    continue
                }
                
                else -> {
                    // 其他消息类型 (TEXT, IMAGE, VOICE, CARD 等)
                    if (msg.role == "Me" || msg.role == "Other") {
                        val rolePrefix = if (msg.role == "Me") "[我]" else "[对方]"
                        val content = formatMessage(msg)
                        // A TEXT message with no quote and blank content formats to an empty
                        // string and produces no line.
                        if (content.isNotEmpty()) {
                            sb.append("$rolePrefix: $content\n")
                        }
                    }
                }
            }
        }

        return sb.toString().trim()
    }

    /**
     * Minutes are truncated, not rounded: 5,400,000 ms is 90 minutes and prints "1小时30分钟后",
     * exactly 120 minutes prints "2小时后", and 1,500 minutes is 25 hours, which prints "1天后" and
     * drops the leftover hour.
     */
    private fun formatDuration(diffMillis: Long): String {
        val minutes = diffMillis / (1000 * 60)
        if (minutes < 60) {
            return if (minutes < 0) "0分钟后" else "${minutes}分钟后"
        }
        
        val hours = minutes / 60
        if (hours < 24) {
            val mins = minutes % 60
            return if (mins == 0L) "${hours}小时后" else "${hours}小时${mins}分钟后"
        }
        
        val days = hours / 24
        return "${days}天后"
    }

    /**
     * Tries an absolute date first, then a relative day word, then a bare time on the reference
     * day. On any exception it returns referenceTime, so that entry's gap prints as 0, or the
     * current time when there is no reference.
     */
    private fun parseTime(text: String, referenceTime: Long?): Long {
        return try {
            val cleanText = text.trim()
            val calendar = Calendar.getInstance()
            
            // 初始化默认时间为 referenceTime 或 现在
            if (referenceTime != null) {
                calendar.timeInMillis = referenceTime
            }

            // 1. 绝对日期匹配 (优先级最高，这是时间跳跃的基准)
            val matcherDate = PATTERN_DATE.matcher(cleanText)
            if (matcherDate.matches()) {
                val yearStr = matcherDate.group(1)
                // A date without a year takes the current year, not the year of referenceTime.
                val year = yearStr?.toInt() ?: Calendar.getInstance().get(Calendar.YEAR)
                val month = matcherDate.group(2).toInt() - 1
                val day = matcherDate.group(3).toInt()
                val timePart = matcherDate.group(4) ?: ""

                // The clone keeps the reference hour and minute, and these remain if the time part
                // holds no clock time.
                val cal = calendar.clone() as Calendar
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH, day)
                
                return parseTimePart(cal, timePart)
            } 

            // 2. 相对日期匹配
            val matcherRel = PATTERN_RELATIVE_DAY.matcher(cleanText)
            // Relative words are counted back from the current date, ignoring referenceTime, and
            // keep the current clock time if no time follows.
            if (matcherRel.matches()) {
                val dayWord = matcherRel.group(1)
                val timePart = matcherRel.group(2) ?: ""

                // Weekday words such as "星期五" move the date back to the most recent such day.
                // The hour and minute are then set.
                val cal = Calendar.getInstance() // 相对日期通常相对于"现在"
                
                // 简单的回溯逻辑
                if (dayWord == "昨天") {
                    cal.add(Calendar.DAY_OF_YEAR, -1)
                } else if (dayWord == "前天") {
                    cal.add(Calendar.DAY_OF_YEAR, -2)
                } else if (dayWord.startsWith("周") || dayWord.startsWith("星期")) {
                    // Calendar.SUNDAY is 1, so "日" maps to 1 and "六" to 7
                    val target = "日一二三四五六".indexOf(dayWord.last()) + 1
                    // On a Wednesday (DAY_OF_WEEK 4), "星期五" gives target 6, so back is (4 - 6 + 7)
                    // % 7 = 5, which lands on last Friday; today's own weekday gives 0 and keeps
                    // today.
                    val back = (cal.get(Calendar.DAY_OF_WEEK) - target + 7) % 7
                    cal.add(Calendar.DAY_OF_YEAR, -back)
                }
                
                return parseTimePart(cal, timePart)
            }

            // 3. 兜底：只有纯时间 (默认归属于当前锚点的日期，保持连续)
            val cal = calendar.clone() as Calendar
            return parseTimePart(cal, cleanText)

        } catch (e: Exception) {
            e.printStackTrace()
            referenceTime ?: System.currentTimeMillis()
        }
    }

    /**
     * Uses the first clock time found and zeroes seconds and milliseconds. "下午3:05" becomes 15:05,
     * "上午12:30" becomes 00:30, and "中午" keeps the hour as written. Text without a time returns the
     * calendar unchanged.
     */
    private fun parseTimePart(cal: Calendar, timePart: String): Long {
        val timeMatcher = PATTERN_TIME_PART.matcher(timePart.trim())
        if (timeMatcher.find()) {
            val amPm = timeMatcher.group(1) // 上午/下午
            var hour = timeMatcher.group(2)?.toIntOrNull() ?: return cal.timeInMillis // 解析失败
            val minute = timeMatcher.group(3)?.toIntOrNull() ?: return cal.timeInMillis

            // 简单处理上下午
            if (amPm != null) {
                if ((amPm == "下午" || amPm == "晚上") && hour < 12) hour += 12
                if ((amPm == "上午" || amPm == "早上") && hour == 12) hour = 0
            }

            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    // 消息内容格式化
    private fun formatMessage(msg: WeChatMessage): String {
        return when (msg.type) {
            MsgType.TEXT -> {
                val sb = StringBuilder()
                val quote = msg.quote
                if (quote != null) {
                    sb.append("[ 引用 $quote ] ")
                }
                if (msg.content.isNotBlank()) {
                    sb.append(msg.content)
                }
                sb.toString()
            }
            MsgType.IMAGE -> "【图片】内容：未识别图片内容"
            MsgType.CARD -> formatCardMessage(msg.content)
            MsgType.VOICE -> "【语音】" + msg.content
            else -> msg.content
        }
    }

    /**
     * Checks keywords in priority order: mini program, then transfer, then a link of two or more
     * lines, and otherwise a generic card cut to 40 characters.
     */
    private fun formatCardMessage(content: String): String {
        // 解析卡片内容的简单启发式规则
        
        val lines = content.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return "【卡片消息】"

        // 检测特征
        val isMiniAppTitle = content.contains("小程序") || lines.any { it.contains("小程序") }
        
        // 1. 小程序: Header + Title (通常无后缀)，优先于转账判断
        if (isMiniAppTitle) {
            // 标题: 第一条不含"小程序"且长度在 3 到 19 之间的行
            val title = lines.firstOrNull { !it.contains("小程序") && it.length > 2 && it.length < 20 } ?: "未知"
            // 其他行作为副标题
            val subtitle = lines.filter { !it.contains("小程序") && it != title }.joinToString("：")
            // The lines "小程序", "Daily News" and "Top stories" give the title "Daily News" and the
            // subtitle "Top stories", producing 【小程序】分享 "Daily News"：Top stories.
            return "【小程序】分享 \"$title\"：${if(subtitle.isNotEmpty()) subtitle else "内容详情"}"
        }

        // A card that mentions "转账" is treated as a transfer.
        val isTransfer = content.contains("转账")
        
        // 2. 转账: Amount + Remark
        if (isTransfer) {
            // 尝试提取金额 (匹配 ¥ 23.50 或 23.50元)
            val amountRegex = Regex("¥?([\\d.]+)\\s*元?")
            // Takes the first run of digits and dots anywhere in the card, so "¥ 23.50" yields
            // "23.50".
            val amountMatch = amountRegex.find(content)
            val amount = amountMatch?.groupValues?.get(1) ?: ""
            
            // 提取备注 (包含"转账说明"或"备注"的行中冒号之后的部分)
            val remark = lines.firstOrNull { it.contains("转账说明") || it.contains("备注") }?.substringAfter("：")?.substringAfter(":") ?: ""
            
            // The remark is the text after the first "：" and then after any ":". A remark line
            // with neither colon is kept whole, because substringAfter returns the original string
            // when the delimiter is missing.
            if (amount.isNotEmpty()) {
                return if (remark.isNotEmpty()) "【转账】向对方转账 $amount 元（说明：$remark）" else "【转账】向对方转账 $amount 元"
            }
            return "【转账】" + content.take(20)
        }

        // 3. 链接/图文 (通常有: 〔标题〕 + 描述)
        // 默认回退
        if (lines.size >= 2) {
            // 第一行通常是分类 (如〔美团外卖〕) 或 标题
            // 其余行是内容
            val header = lines[0]
            // The header is kept whole; only the joined body is cut to 30 characters.
            val body = lines.drop(1).joinToString("：")
            // 如果body太长，截取
            return "【链接】$header：${body.take(30)}"
        }

        return "【卡片消息】" + lines.joinToString("：").take(40)
    }
}
