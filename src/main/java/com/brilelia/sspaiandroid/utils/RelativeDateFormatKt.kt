@file:JvmName("RelativeDateFormatKt")

package com.brilelia.sspaiandroid.utils

fun Int.dateFormate():String{
    return RelativeDateFormat.formateWithTimestamp(this)
}
fun Int.dateFormateYYYYmmdd():String{
    return RelativeDateFormat.formateWithTimestampYYYYMMDD(this)
}
fun String.dateFormate():String{
    // The string must be whole seconds that fit in an Int, or parseInt throws
    // NumberFormatException.
    return RelativeDateFormat.formateWithTimestamp(Integer.parseInt(this))
}
