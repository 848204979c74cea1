@file:JvmName("SystemUtilKt")

package com.brilelia.sspaiandroid.utils

/**
 * 将秒数转换为距开始连载的提示文字
 */
fun dealWithTime(since: Int): String {
    // Each unit truncates: 90000 seconds gives 1 day, 7200 gives 2 hours, and under 60 gives 0
    // minutes.
    val minute = since / 60
    val hour = minute / 60
    val day = hour / 24
    if (day >= 1) {
        return "$day 天后开始连载"
    }
    if (hour >= 1) {
        return "$hour 小时后开始连载"
    }
    return "$minute 分钟后开始连载"
}
