/*
 * Turns raw chat messages into a display list that has time headers placed between messages, and
 * formats those times as relative Chinese labels. formatMessagesWithTime walks the messages in the
 * given order. It parses each created_at through parseMySQLTimestamp and decides whether to add a
 * header based on the last header's time. chatFormatRelativeTime reuses the same parser and
 * compares against the current time in the same zone. Timestamps that cannot be parsed become null
 * and are skipped, with no exception thrown.
 */
package com.raltelor.raltelor.util

import com.raltelor.raltelor.model.ChatDisplayItem
import com.raltelor.raltelor.model.Message

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object ChatTimeUtils {

    /**
     * Parsed instants are converted into this zone, so header spacing and relative labels are
     * computed on Asia/Shanghai clock time.
     */
    private val beijingZone = ZoneId.of("Asia/Shanghai")

    /**
     * 将消息列表转换为带时间分隔的展示列表
     * 规则：
     *  - 同时间（<3分钟）只显示一条时间
     *  - 时间显示使用相对时间，如 5分钟前、1小时前
     */
    fun formatMessagesWithTime(messages: List<Message>): List<ChatDisplayItem> {
        val result = mutableListOf<ChatDisplayItem>()
        // This is the time of the last header shown, not of the previous message. With messages at
        // 0, 2 and 4 minutes, headers appear only at 0 and 4.
        var lastShownZoned: ZonedDateTime? = null

        for (msg in messages) {

            val createdAtZoned = parseMySQLTimestamp(msg.created_at)
                ?.withZoneSameInstant(beijingZone)

            // A message with an unparseable time gets no header and leaves lastShownZoned
            // unchanged.
            if (createdAtZoned == null) {
                result += ChatDisplayItem.MessageItem(
                    message = msg,
                    id = "msg-${msg.msg_id}"
                )
                continue
            }

            // 判断是否需要显示时间
            if (lastShownZoned == null ||
                kotlin.math.abs(ChronoUnit.MINUTES.between(lastShownZoned, createdAtZoned)) >= 3
            ) {
                // 将 msg.created_at 作为参数传入
                val timeStr = chatFormatRelativeTime(msg.created_at)
                // The "time-" and "msg-" prefixes keep a header's id distinct from its message's
                // id, because both use the same msg_id.
                result += ChatDisplayItem.Time(
                    text = timeStr,
                    id = "time-${msg.msg_id}"
                )
                lastShownZoned = createdAtZoned
            }

            // 添加消息项
            result += ChatDisplayItem.MessageItem(
                message = msg,
                id = "msg-${msg.msg_id}"
            )
        }

        return result
    }

    /**
     * 将 MySQL DATETIME/TIMESTAMP 转换为相对时间
     */
    fun chatFormatRelativeTime(timeStr: String?): String {
        if (timeStr.isNullOrBlank()) return ""

        val targetZoned = parseMySQLTimestamp(timeStr)
            ?.withZoneSameInstant(beijingZone) ?: return ""

        val currentZoned = ZonedDateTime.now(beijingZone)
        // A future timestamp gives a negative count, which falls into the first branch and reads
        // 刚刚.
        val seconds = ChronoUnit.SECONDS.between(targetZoned, currentZoned).toInt()

        return when {
            seconds < 60 -> "刚刚"
            // Each branch uses integer division. For example, 150 s gives 2分钟前 and 7300 s gives
            // 2小时前.
            seconds < 60 * 60 -> "${seconds / 60}分钟前"
            seconds < 60 * 60 * 24 -> "${seconds / 3600}小时前"
            seconds < 60 * 60 * 24 * 30 -> "${seconds / 86400}天前"
            // A month counts as 30 days and a year as 360 days, so 400 days shows as 1年前.
            seconds < 60 * 60 * 24 * 30 * 12 -> "${seconds / (86400 * 30)}个月前"
            else -> "${seconds / (86400 * 30 * 12)}年前"
        }
    }

    /**
     * 将 MySQL 时间戳（支持字符串或数字）转换为 ZonedDateTime（UTC 基准）
     */
    fun parseMySQLTimestamp(ts: Any?): ZonedDateTime? {
        if (ts == null) return null

        return try {
            when (ts) {
                is Number -> {
                    // 兼容 秒级 和 毫秒级 时间戳
                    val raw = ts.toLong()

                    // Values below 100,000,000,000 are treated as seconds. For example,
                    // 1,700,000,000 becomes 1,700,000,000,000 ms, while a 13-digit millisecond
                    // value is used as is.
                    val epochMillis =
                        if (raw < 100_000_000_000L) raw * 1000 else raw

                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(epochMillis),
                        ZoneId.of("UTC")
                    )
                }

                is String -> {
                    // Strings that carry a zone or offset parse directly. A plain "yyyy-MM-dd
                    // HH:mm:ss" string fails here and is then read as UTC.
                    try {
                        // 先尝试 ISO-8601（带时区 / Z）
                        ZonedDateTime.parse(ts)
                    } catch (_: Exception) {
                        // 兼容 MySQL 的 yyyy-MM-dd HH:mm:ss
                        val formatter = DateTimeFormatter
                            .ofPattern("yyyy-MM-dd HH:mm:ss")
                            .withZone(ZoneId.of("UTC"))
                        ZonedDateTime.parse(ts, formatter)
                    }
                }

                else -> null
            }
        } catch (e: Exception) {
            // A failure in either string format ends up here, so the caller only ever sees null.
            e.printStackTrace()
            null
        }
    }
}
