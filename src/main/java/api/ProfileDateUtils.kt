/*
 * Converts birthday values between the server's text forms and `Calendar` objects, always taking
 * the calendar day as seen in Beijing time (Asia/Shanghai). `normalizeBirthdayString` reduces a
 * raw server value, often an ISO timestamp, to a `yyyy-MM-dd` day. `calendarFromServerDay` turns
 * such a day into a Beijing-zone `Calendar`, and `serverDayFromCalendar` formats a `Calendar` back
 * into the same text, so the two round-trip.
 */
package api

import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone

object ProfileDateUtils {

    /**
     * Built on first use and then reused by every `calendarFromServerDay` call.
     */
    private val BEIJING: TimeZone by lazy {
        TimeZone.getTimeZone("Asia/Shanghai")
    }

    /**
     * 将服务端 birthday（常为 ISO 时间）规范为 `yyyy-MM-dd`，按北京时间取日。
     * 已是 `yyyy-MM-dd` 的则直接返回前 10 位。
     */
    fun normalizeBirthdayString(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        // A plain day keeps only its first 10 characters, so "1990-05-01 00:00" becomes
        // "1990-05-01"; anything containing 'T' goes to the timestamp branch instead.
        if (s.length >= 10 && s[4] == '-' && !s.contains('T')) {
            return s.take(10)
        }
        if (s.contains('T')) {
            try {
                // The instant is moved to Beijing before taking the day, so "1990-05-01T20:00:00Z"
                // (04:00 next day at UTC+8) yields "1990-05-02".
                val zdt = OffsetDateTime.parse(s)
                    .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                return String.format("%04d-%02d-%02d", zdt.year, zdt.monthValue, zdt.dayOfMonth)
            } catch (_: Exception) {
                try {
                    // Reached when parsing throws, for example "1990-05-01T20:00:00" with no
                    // offset, which falls back to its literal "1990-05-01".
                    val datePart = s.take(10)
                    if (datePart.length == 10 && datePart[4] == '-') return datePart
                } catch (_: Exception) { }
            }
        }
        // Values that match no date shape, such as "19900501", are returned trimmed but otherwise
        // unchanged.
        return if (s.length >= 10 && s[4] == '-') s.take(10) else s
    }

    /**
     * 从 `yyyy-MM-dd` 构建北京时间当日正午的 Calendar。
     * 解析失败返回 null。
     */
    fun calendarFromServerDay(serverDay: String?): Calendar? {
        // Any piece that is not an integer is dropped, so "2024-03", "abc" or null all end with a
        // size other than 3 and return null.
        val parts = serverDay?.trim().orEmpty().split("-").mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        // The instance starts at the current moment, so every time field below is overwritten to
        // leave no leftover hour or millisecond.
        val cal = Calendar.getInstance(BEIJING)
        cal.set(Calendar.YEAR, parts[0])
        // `Calendar` months are zero-based: "2024-03-05" sets MONTH to 2.
        cal.set(Calendar.MONTH, parts[1] - 1)
        cal.set(Calendar.DAY_OF_MONTH, parts[2])
        cal.set(Calendar.HOUR_OF_DAY, 12)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /**
     * Reads fields in the calendar's own zone, so a calendar from `calendarFromServerDay` formats
     * back to the same day.
     */
    fun serverDayFromCalendar(cal: Calendar): String {
        val y = cal.get(Calendar.YEAR)
        // Adds back the one subtracted when building, so MONTH 2 prints as "03".
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return String.format("%04d-%02d-%02d", y, m, d)
    }
}
