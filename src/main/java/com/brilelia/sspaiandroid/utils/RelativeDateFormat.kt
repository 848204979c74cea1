/*
 * Turns Unix timestamps in seconds, or Dates, into short Chinese relative-time labels, and falls
 * back to a calendar date after three days. The Int and String extensions at the end go through
 * formateWithTimestamp, which feeds format; the unit helpers only divide milliseconds step by
 * step.
 */
package com.brilelia.sspaiandroid.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object RelativeDateFormat {

        private val ONE_MINUTE = 60000L
         private val ONE_HOUR = 3600000L
        private val ONE_DAY = 86400000L
        private val ONE_WEEK = 604800000L

        private val ONE_SECOND_AGO = "秒前"
        private val ONE_MINUTE_AGO = "分钟前"
        private val ONE_HOUR_AGO = "小时前"
        private val ONE_DAY_AGO = "天前"
        private val ONE_MONTH_AGO = "月前"
        private val ONE_YEAR_AGO = "年前"

        @Throws(ParseException::class)
        @JvmStatic
        fun main(args: Array<String>) {
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse("2013-11-11 18:35:35")
            val str = RelativeDateFormat.format(date)
            println(str)
        }

        fun formateWithTimestamp(timestamp: Int): String {
            // Widening to Long before multiplying by 1000 keeps any timestamp above 2,147,483
            // seconds from overflowing Int.
            return format(Date((timestamp.toLong().times(1000))))
        }

        fun formateWithTimestampYYYYMMDD(timestamp: Int): String {
            return SimpleDateFormat("yyyy.MM.dd")
                .format(Date(timestamp.toLong().times(1000)))
        }

        fun format(date: Date): String {
            // A future date gives a negative delta, which lands in the first branch and is clamped
            // to "1秒前".
            var delta = Date().time - date.time
            when {
                delta < 1L * ONE_MINUTE -> {
                    val seconds = toSeconds(delta)
                    return (if (seconds <= 0) 1 else seconds).toString() + ONE_SECOND_AGO
                }
                delta < 45L * ONE_MINUTE -> {
                    val minutes = toMinutes(delta)
                    return (if (minutes <= 0) 1 else minutes).toString() + ONE_MINUTE_AGO
                }
                // Each branch rounds down and clamps zero up to 1: a delta of 50 minutes is
                // 3,000,000 ms, toHours gives 0, so the result is "1小时前"; a delta of 90 minutes
                // also gives toHours 1.
                delta < 24L * ONE_HOUR -> {
                    val hours = toHours(delta)
                    return (if (hours <= 0) 1 else hours).toString() + ONE_HOUR_AGO
                }
                // From 24 to 48 hours the label is "昨天" whatever the calendar day, and the next
                // branch covers only 48 to 72 hours, where toDays always yields 2.
                delta < 48L * ONE_HOUR -> return "昨天"
                delta < 3L * ONE_DAY -> {
                    val days = toDays(delta)
                    return (if (days <= 0) 1 else days).toString() + ONE_DAY_AGO
                }
                else -> {

                    // Past three days, the date's year is compared with the current year in the
                    // default time zone to decide whether the label shows the year.
                    val gregorianCalendar = GregorianCalendar()
                    gregorianCalendar.time = date
                    val year = gregorianCalendar.get(Calendar.YEAR)
                    gregorianCalendar.time = Date()
                    val currentYear = gregorianCalendar.get(Calendar.YEAR)
                    return if (year == currentYear) {
                        SimpleDateFormat("MM月dd日").format(date)
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日").format(date)
                    }

                }

            }
        }

        private fun toSeconds(date: Long): Long {
            return date / 1000L
        }

        private fun toMinutes(date: Long): Long {
            return toSeconds(date) / 60L
        }

        private fun toHours(date: Long): Long {
            return toMinutes(date) / 60L
        }

        private fun toDays(date: Long): Long {
            return toHours(date) / 24L
        }

        private fun toMonths(date: Long): Long {
            return toDays(date) / 30L
        }

        private fun toYears(date: Long): Long {
            return toMonths(date) / 365L
        }


}

fun Int.dateFormate():String{
    return RelativeDateFormat.formateWithTimestamp(this)
}
fun Int.dateFormateYYYYmmdd():String{
    return RelativeDateFormat.formateWithTimestampYYYYMMDD(this)
}
fun String.dateFormate():String{
    // Integer.parseInt throws NumberFormatException for text that is not a decimal Int, such as
    // "1.5".
    return RelativeDateFormat.formateWithTimestamp(Integer.parseInt(this))
}
