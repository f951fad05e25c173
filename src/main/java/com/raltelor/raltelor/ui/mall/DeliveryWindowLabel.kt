/*
 * Turns an average delivery time in minutes into a clock-time label.
 */
package com.raltelor.raltelor.ui.mall

import java.util.Calendar

fun deliveryWindowLabel(avgDeliveryMinutes: Int?): String {
    val m = avgDeliveryMinutes ?: 0
    // Null becomes 0, so it takes this branch.
    if (m <= 0) return "24小时送达"
    val now = System.currentTimeMillis()
    // Example: m = 30 at 14:00 gives 14:05–14:35.
    val start = now + 5 * 60_000L
    val end =
        now + (m + 5) * 60_000L
    val cal1 = Calendar.getInstance().apply { timeInMillis = start }
    val cal2 = Calendar.getInstance().apply { timeInMillis = end }
    fun fmt(c: Calendar) = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    return "${fmt(cal1)}–${fmt(cal2)} 送达"
}
