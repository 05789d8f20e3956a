/*
 * Computes the reschedule choices from the current time: today at 12:00, 20:30 and 22:00 while
 * each is still ahead, and always tomorrow at 09:30. Each choice pairs a label with trigger text
 * in yyyy-MM-dd HH:mm:ss and its epoch millis. JvmName fixes the Java class name as
 * NotificationHelperKt.
 */
@file:JvmName("NotificationHelperKt")

package com.drateto.chat

/**
 * Options come out in time order and the list is never empty. For example, at 21:00 only 22:00 and
 * tomorrow remain, and after 22:00 only tomorrow is left.
 */
fun calculateRescheduleOptions(): List<RescheduleTimeOption> {
    val options = mutableListOf<RescheduleTimeOption>()
    val calendar = java.util.Calendar.getInstance()
    val sdfDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
    val todayDateStr = sdfDate.format(calendar.time)

    // The calendar is cloned so that adding a day leaves it at now; adding to DAY_OF_YEAR rolls
    // over the ends of months and years.
    val tomorrowCal = calendar.clone() as java.util.Calendar
    tomorrowCal.add(java.util.Calendar.DAY_OF_YEAR, 1)
    val tomorrowDateStr = sdfDate.format(tomorrowCal.time)

    // 1. 今天中午 12:00
    val noon = calendar.clone() as java.util.Calendar
    noon.set(java.util.Calendar.HOUR_OF_DAY, 12)
    noon.set(java.util.Calendar.MINUTE, 0)
    noon.set(java.util.Calendar.SECOND, 0)
    noon.set(java.util.Calendar.MILLISECOND, 0)
    // The comparison is strict against the unchanged current time, so at exactly 12:00:00.000 the
    // noon option is dropped.
    if (calendar.before(noon)) {
        options.add(RescheduleTimeOption("今天中午（12:00）", "$todayDateStr 12:00:00", noon.timeInMillis))
    }

    // 2. 今天晚上 20:30
    val evening = calendar.clone() as java.util.Calendar
    evening.set(java.util.Calendar.HOUR_OF_DAY, 20)
    evening.set(java.util.Calendar.MINUTE, 30)
    evening.set(java.util.Calendar.SECOND, 0)
    evening.set(java.util.Calendar.MILLISECOND, 0)
    if (calendar.before(evening)) {
        options.add(RescheduleTimeOption("今天晚上（20:30）", "$todayDateStr 20:30:00", evening.timeInMillis))
    }

    // 3. 今天晚些时候 22:00
    val lateEvening = calendar.clone() as java.util.Calendar
    lateEvening.set(java.util.Calendar.HOUR_OF_DAY, 22)
    lateEvening.set(java.util.Calendar.MINUTE, 0)
    lateEvening.set(java.util.Calendar.SECOND, 0)
    lateEvening.set(java.util.Calendar.MILLISECOND, 0)
    if (calendar.before(lateEvening)) {
        options.add(RescheduleTimeOption("今天晚些时候（22:00）", "$todayDateStr 22:00:00", lateEvening.timeInMillis))
    }

    // 4. 明天早上 09:30
    val morning = tomorrowCal.clone() as java.util.Calendar
    morning.set(java.util.Calendar.HOUR_OF_DAY, 9)
    morning.set(java.util.Calendar.MINUTE, 30)
    morning.set(java.util.Calendar.SECOND, 0)
    morning.set(java.util.Calendar.MILLISECOND, 0)
    options.add(RescheduleTimeOption("明天早上（09:30）", "$tomorrowDateStr 09:30:00", morning.timeInMillis))

    return options
}
